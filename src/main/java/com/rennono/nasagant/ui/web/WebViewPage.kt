/*
 * Hosts a WebView in Compose with an optional title bar, and adds helpers that push native values
 * into page JavaScript. The factory creates the view once; update reloads only when pageUrl
 * differs from the URL kept in the view's tag, and the view is destroyed on release.
 * XzWebViewClient receives the pendingJs holder and a callback that refreshes canBack and then
 * calls onWebViewReady. The back handler combines canBack with whether the view currently has
 * visible height.
 */
package com.rennono.nasagant.ui.web

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.rennono.nasagant.wkdemo.WkDemoServer
import org.json.JSONObject

/**
 * 内置网页：有 onBack 时带标题栏和返回；WebView 开 JavaScript 与 DOM storage，页面补丁由 [XzWebViewClient] 注入，
 * 页面发起的下载进离线缓存。tvKeys 交给 XzWebViewClient（方向键补丁）；injectJsPostLoad 在下次加载完成后执行一次。
 * webHistoryBack：页面自带导航、没有返回按钮的 tab 页（沙龙）——系统返回键先在网页历史里后退（页面在屏上时）。
 */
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
    webHistoryBack: Boolean = false,
) {
    // Holder handed to XzWebViewClient. A new non-null injectJsPostLoad is copied in, while a null
    // one leaves any pending script in place.
    val pendingJs = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(injectJsPostLoad) { if (injectJsPostLoad != null) pendingJs.value = injectJsPostLoad }
    // Set inside the factory so the back handler can call goBack on the created view.
    var web by remember { mutableStateOf<WebView?>(null) }
    var canBack by remember { mutableStateOf(false) }
    // Updated from layout: true while the view has non-zero height in the window, so a zero-height
    // page does not capture the back key.
    var onScreen by remember { mutableStateOf(false) }
    // Enabled only when all three conditions hold; otherwise the back press goes to the next
    // handler.
    BackHandler(webHistoryBack && canBack && onScreen) { web?.goBack() }
    Column(modifier.fillMaxSize()) {
        if (onBack != null) TitleBar(pageTitle, onBack)
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // 透明底：页面绘出前露出应用主题背景
                    if (transparentTheme) setBackgroundColor(Color.TRANSPARENT)
                    // The callback receives the WebView, copies canGoBack into canBack, then calls
                    // onWebViewReady if one was given.
                    webViewClient = XzWebViewClient({ w -> canBack = w.canGoBack(); onWebViewReady?.invoke(w) }, tvKeys, pendingJs)
                    enableDownloads()
                    web = this
                }
            },
            // URL 变了才重新加载（tag 记着上次加载的地址）
            update = { if (it.tag != pageUrl) { it.tag = pageUrl; it.loadUrl(pageUrl) } },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxWidth().weight(1f).onGloballyPositioned { onScreen = it.boundsInWindow().height > 0f },
        )
    }
}

/** 页面标题栏：返回 + 标题。 */
@Composable
internal fun TitleBar(title: String, onBack: () -> Unit) {
    // A fixed 52dp row, with the title limited to one line.
    Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
    }
}

/** 把 WebView 的高度（CSS px）写进 window.__wkNativeVpH，供 vh/预览尺寸补丁使用。 */
fun WebView.injectNativeVpH() {
    // View height is in physical pixels, and dividing by density gives CSS pixels, e.g. 2100 px at
    // density 3.0 becomes 700. Before layout the height is 0.
    evaluateJavascript("window.__wkNativeVpH=" + (height / resources.displayMetrics.density).toInt() + ";", null)
}

/** 本地demo运行时，把它的公开根地址写进 window.__wkDemoPublicBase；未运行为 null。 */
fun demoPublicBaseScript(context: Context): String? =
    if (WkDemoServer.isRunning) "window.__wkDemoPublicBase=" + JSONObject.quote(WkDemoServer.baseUrl()) + ";" else null
