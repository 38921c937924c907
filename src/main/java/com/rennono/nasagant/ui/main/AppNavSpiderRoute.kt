/*
 * Renders the spider solitaire screen with a back action that pops this destination off the
 * navigation back stack.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.games.SpiderSolitaireScreen

/**
 * "spider" 目的地的 composable。
 */
internal class AppNavSpiderRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // popBackStack returns to the entry below this one. When spider was opened from the
        // mini-games menu, that entry is the menu.
        val onBack = remember(navController) {
            val target: () -> Unit = { navController.popBackStack() }
            target
        }
        SpiderSolitaireScreen(onBack)
    }
}
