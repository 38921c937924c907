/*
 * Maps SettingsScreen callbacks onto navigation: back pops this entry, device management opens
 * "deviceManage", and web pages open "web".
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.settings.SettingsScreen
import com.rennono.nasagant.ui.web.PendingWebView

class SettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Web requests set PendingWebView's URL and title first, because WebRoute reads those
        // fields instead of route arguments and pops back when the URL is null.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onWebViewRequested = { url, title ->
                PendingWebView.url = url
                PendingWebView.title = title
                navController.navigate("web")
            },
            onNavigateToDeviceManage = { navController.navigate("deviceManage") }
        )
    }
}
