/*
 * Renders the mini-games menu and wires its three actions to navigation. Back pops this
 * destination, and the two game entries push the spider and snake routes onto the back stack above
 * it.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.games.MiniGamesScreen

/**
 * "miniGames" 目的地的 composable。
 */
internal class AppNavMiniGamesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) {
            val target: () -> Unit = { navController.popBackStack() }
            target
        }
        // Each callback is remembered against navController, so the menu keeps the same lambdas
        // across recompositions.
        val onOpenSpider = remember(navController) {
            val target: () -> Unit = { navController.navigate("spider") }
            target
        }
        val onOpenSnake = remember(navController) {
            val target: () -> Unit = { navController.navigate("snake") }
            target
        }
        MiniGamesScreen(onBack, onOpenSpider, onOpenSnake)
    }
}
