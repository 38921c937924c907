/*
 * Renders the device-management screen and gives it a back action that pops this destination off
 * the navigation controller's back stack.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.push.DeviceManageScreen

/**
 * 设备管理目的地的 composable。
 */
internal class AppNavDeviceRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on navController, so recompositions pass the same lambda to the screen, and a new
        // controller yields a new callback.
        val onBack = remember(navController) {
            val target: () -> Unit = { navController.popBackStack() }
            target
        }
        DeviceManageScreen(onBack)
    }
}
