package com.rennono.nasagant.ui.web

/**
 * Private to this file, so only code here can construct it.
 */
private data class WebDownload(
    val url: String,
    val fileName: String,
    val mimeType: String,
    val referer: String?,
)
