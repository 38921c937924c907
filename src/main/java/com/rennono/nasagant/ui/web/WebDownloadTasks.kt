/*
 * Keeps the observable list of web download tasks and saves the finished ones as a JSON array in
 * Prefs. load restores that array once, begin puts a running task at the front, and complete marks
 * a task done and saves the list. remove drops a task and saves. Only successful tasks with an
 * entry are written, so running and failed tasks are gone after a restart.
 */
package com.rennono.nasagant.ui.web

import androidx.compose.runtime.mutableStateListOf

import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.offline.OfflineFileEntry

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** 网页下载任务清单（持久化，最多保留 [MAX_TASKS] 条）。 */
object WebDownloadTasks {
    private const val MAX_TASKS = 20
    val tasks = mutableStateListOf<WebDownloadTask>()
    private var loaded = false

    /** 从 Prefs 恢复已完成的下载任务（只加载一次）。 */
    fun load() {
        // The flag is set before parsing, so a parse that fails is not tried again in the same
        // process.
        if (loaded) return
        loaded = true
        try {
            val json = Prefs.get(App.instance, "webDlTasksJson", "[]")
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("u", "")
                val name = o.optString("n", "")
                val path = o.optString("p", "")
                // Records that lack a url, name or path are skipped. A missing time or size reads
                // as 0.
                if (url.isEmpty() || name.isEmpty() || path.isEmpty()) continue
                val t = WebDownloadTask(url, name).apply {
                    status = 1
                    progress = 100
                    completedTime = o.optLong("t", 0L)
                    entry = OfflineFileEntry(path, name, o.optString("m", ""), completedTime, o.optLong("s", 0L))
                }
                tasks.add(t)
            }
            // Sorts newest first. Records without a "t" value have time 0 and sink to the end.
            if (tasks.size > 1) tasks.sortByDescending { it.completedTime }
        } catch (_: Exception) {}
    }

    /** 新建下载任务并插到列表最前，返回任务对象以便追踪进度。 */
    fun begin(url: String, fileName: String): WebDownloadTask {
        val task = WebDownloadTask(url, fileName)
        tasks.add(0, task)
        // Drops from the end to keep at most 20 tasks. For example, with 20 tasks already, the new
        // one goes to index 0 and the last is removed.
        while (tasks.size > MAX_TASKS) tasks.removeAt(tasks.size - 1)
        return task
    }

    fun complete(task: WebDownloadTask, entry: OfflineFileEntry) {
        task.progress = 100
        task.status = 1
        task.completedTime = System.currentTimeMillis()
        task.entry = entry
        // Applies the same cap again before the list is saved.
        while (tasks.size > MAX_TASKS) tasks.removeAt(tasks.size - 1)
        persist()
    }

    fun remove(task: WebDownloadTask) {
        tasks.remove(task)
        persist()
    }

    private fun persist() {
        try {
            val arr = JSONArray()
            tasks.forEach { t ->
                val e = t.entry
                // Tasks that are still downloading or that failed are left out of the saved JSON.
                if (e != null && t.status == 1 && e.uri.isNotEmpty()) {
                    arr.put(JSONObject()
                        .put("u", t.url).put("n", t.fileName)
                        .put("p", e.uri).put("m", e.mime)
                        .put("s", e.size).put("t", t.completedTime))
                }
            }
            Prefs.set(App.instance, "webDlTasksJson", arr.toString())
        } catch (_: Exception) {}
    }

    /**
     * A progress of -1 shows "downloading" with no percentage.
     */
    fun statusText(task: WebDownloadTask): String = when (task.status) {
        0 -> if (task.progress >= 0) "下载中 ${task.progress}%" else "下载中"
        1 -> "已完成，点击打开"
        else -> "已失败"
    }

    fun formatCompletedTime(ts: Long): String {
        // A timestamp of 0 or less gives an empty string, as with restored records that had no
        // time.
        if (ts <= 0) return ""
        val c = Calendar.getInstance().apply { timeInMillis = ts }
        val n = Calendar.getInstance()
        // Checks for the same day by comparing the year and the day of the year in the default
        // time zone. Other days also show month and day.
        val sameDay = c.get(Calendar.YEAR) == n.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == n.get(Calendar.DAY_OF_YEAR)
        return if (sameDay) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
               else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ts))
    }
}
