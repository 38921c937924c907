/*
 * Opens WebViewPage for the URL and title another screen left in PendingWebView, leaving at once
 * when no URL is set.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.web.PendingWebView
import com.rennono.nasagant.ui.web.WebViewPage

class WebRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // 从 PendingWebView 获取 URL 和标题
        val url = PendingWebView.url
        if (url == null) {
            // 如果没有 URL，返回上一页
            LaunchedEffect(Unit) {
                // Popping inside LaunchedEffect(Unit) runs once after composition, not during it,
                // so recomposition does not trigger repeated navigation.
                navController.popBackStack()
            }
        } else {
            val title = PendingWebView.title
            // Back from the page pops this entry, returning to the screen that set PendingWebView.
            WebViewPage(
                pageTitle = title,
                pageUrl = url,
                onBack = { navController.popBackStack() }
            )
        }
    }

}
