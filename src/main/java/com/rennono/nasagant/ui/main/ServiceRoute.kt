package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.web.PendingWebView

class ServiceRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing or non-numeric "id" argument falls back to 1, so ServiceScreen always gets an
        // id.
        val arg = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 1
        // A missing "scanResult" argument becomes an empty string, never null.
        val status = backStackEntry.arguments?.getString("scanResult") ?: ""

        ServiceScreen(
            id = arg,
            scanResultTrigger = status,
            onBack = { navController.popBackStack() },
            onLaunchScan = { navController.navigate("settings") },
            onOpenQrDetail = { url, title ->
                // 存储 WebView 信息并导航
                PendingWebView.url = url
                PendingWebView.title = title
                navController.navigate("web")
            }
        )
    }

}
