package com.rennono.nasagant.ui.web

import android.content.Context
import android.webkit.WebView
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun WebViewPage(
    pageTitle: String,
    pageUrl: String,
    transparentTheme: Boolean = false,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    tvKeys: Boolean = false,
    onWebViewReady: ((WebView) -> Unit)? = null,
    injectJsPostLoad: String? = null,
    thepro: Boolean = false,
) { Text(pageTitle, modifier) }

fun WebView.injectNativeVpH() {}

fun demoPublicBaseScript(context: Context): String? = null
