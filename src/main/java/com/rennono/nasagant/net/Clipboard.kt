package com.rennono.nasagant.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

fun readClipboardText(ctx: Context): String? = null

object CjClipboard {
    var pendingOpenMessages by mutableStateOf(false)
    var pendingDownloadLink by mutableStateOf<String?>(null)
    var pendingDownloadRaw by mutableStateOf<String?>(null)
}

object PendingNasDownload {
    var link: String? = null
}

class CjEntry(val text: String)

object CjCode {
    fun decodeCjEntry(text: String): CjEntry? = null
    fun matchDownloadLink(text: String): String = ""
    fun buildDownloadInjectScript(link: String): String = ""
}

object CjStore {
    fun init(ctx: Context) {}
    fun add(entry: CjEntry) {}
}
