/*
 * Feeds route arguments into ServiceScreen and maps its callbacks to navigation: back pops,
 * settings opens "settings", and web requests go via PendingWebView to "web".
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.web.PendingWebView

class ServiceRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric id falls back to 1, e.g. "abc" yields 1 and "7" yields 7.
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 1
        val scanResult = backStackEntry.arguments?.getString("scanResult") ?: ""

        // Both PendingWebView fields are set before navigating, since the web route reads them on
        // arrival.
        ServiceScreen(
            id = id,
            scanResult = scanResult,
            onBack = { navController.popBackStack() },
            onNavigateToSettings = { navController.navigate("settings") },
            onWebViewRequested = { url, title ->
                // 存储 WebView 信息并导航
                PendingWebView.url = url
                PendingWebView.title = title
                navController.navigate("web")
            }
        )
    }

}
