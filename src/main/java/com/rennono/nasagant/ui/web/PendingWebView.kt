package com.rennono.nasagant.ui.web

/** 暂存 WebView 的 URL 与标题 */
object PendingWebView {
    /**
     * A null url means nothing is pending; the title defaults to empty.
     */
    var url: String? = null
    var title: String = ""
}
