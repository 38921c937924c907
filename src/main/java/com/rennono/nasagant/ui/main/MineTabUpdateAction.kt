/*
 * Runs the self-update on the IO dispatcher while writing progress text to updateBusy, then clears
 * it and shows the returned message as a toast.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.SelfUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 下载并安装更新，进度写入 updateBusy，结束后以 Toast 显示结果。 */
internal suspend fun mineTabUpdateAction(context: Context, updateBusy: MutableState<String?>) {
    updateBusy.value = "准备中…"
    val msg = withContext(Dispatchers.IO) {
        // Example: a callback of 42 shows the downloading text with 42%, and any value of 100 or
        // more switches to the installing text.
        SelfUpdate.downloadAndInstall(context) { pct ->
            updateBusy.value = if (pct >= 100) "安装中…" else "下载中 $pct%"
        }
    }
    updateBusy.value = null
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
