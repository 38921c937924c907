/*
 * Registers AccountBindScreen as a navigation destination; its back callback pops the current
 * entry off the NavHostController back stack, returning to whichever screen opened it.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AccountBindRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AccountBindScreen(onBack = { navController.popBackStack() })
    }

}
