/*
 * Turns downloads started by a page in a WebView into tracked tasks and fetches each file off the
 * main thread. enableDownloads wraps each request with a guessed file name and the page URL as
 * referer. start then registers a task with WebDownloadTasks and downloads through App.okHttp on a
 * worker thread, updating the task's progress as bytes arrive. Success and failure are posted back
 * to the main looper, so final task changes happen there.
 */
package com.rennono.nasagant.ui.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import com.rennono.nasagant.App
import com.rennono.nasagant.net.saveTo
import com.rennono.nasagant.offline.OfflineFileEntry
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.Request

/**
 * Holds what the download listener supplies; referer is the WebView's current page URL and may be
 * null.
 */
private data class WebDownload(
    val url: String,
    val fileName: String,
    val mimeType: String,
    val referer: String?,
)

/** 页面发起的下载（点了下载链接）：记成离线缓存任务，取回文件。 */
internal fun WebView.enableDownloads() = setDownloadListener { url, userAgent, disposition, mime, _ ->
    WebDownload(url, URLUtil.guessFileName(url, disposition, mime), mime.orEmpty(), this.url).start(context.applicationContext, userAgent)
}

/** 用 App.okHttp 下到 filesDir/downloads（带页面的 Cookie/Referer），边下边报进度；成功交给 [WebDownloadTasks.complete]，失败标记任务失败。 */
private fun WebDownload.start(ctx: Context, userAgent: String?) {
    WebDownloadTasks.load()  // 先读出已存的任务，免得完成时覆盖掉
    val task = WebDownloadTasks.begin(url, fileName)
    Toast.makeText(ctx, "开始下载 $fileName，可在「离线缓存」查看", Toast.LENGTH_SHORT).show()
    val main = Handler(Looper.getMainLooper())
    // Cookies are read before the worker starts and are sent only when the manager has some for
    // this URL.
    val cookie = CookieManager.getInstance().getCookie(url)
    thread {
        val dir = File(ctx.filesDir, "downloads").apply { mkdirs() }
        // 同名文件已在：加时间前缀，不覆盖旧的下载
        val file = File(dir, fileName).let { if (it.exists()) File(dir, "${System.currentTimeMillis()}_$fileName") else it }
        try {
            val req = Request.Builder().url(url).apply {
                userAgent?.let { header("User-Agent", it) }
                referer?.let { header("Referer", it) }
                cookie?.let { header("Cookie", it) }
            }.build()
            App.okHttp.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                // Progress is the percentage of bytes received so far, e.g. 512 of 2048 gives 25.
                r.body!!.saveTo(file) { done, total -> task.progress = (done * 100 / total).toInt() }
            }
            val entry = OfflineFileEntry(file.absolutePath, file.name, mimeType, System.currentTimeMillis(), file.length())
            main.post { WebDownloadTasks.complete(task, entry) }
        } catch (_: Exception) {
            // The partial file is removed. Status 2 falls into the failed branch of statusText,
            // and persist never saves failed tasks.
            file.delete()
            main.post { task.status = 2 }
        }
    }
}
