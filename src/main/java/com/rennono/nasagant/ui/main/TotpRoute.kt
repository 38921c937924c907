/*
 * Shows TotpScreen as a navigation destination.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.totp.TotpScreen

class TotpRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The back callback pops this entry, returning to the screen below it on the back stack.
        TotpScreen(onBack = { navController.popBackStack() })
    }

}
