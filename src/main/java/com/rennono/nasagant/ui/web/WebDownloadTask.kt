/*
 * Compose-observable state for one web download, changed by WebDownloadTasks and by the download
 * code.
 */
package com.rennono.nasagant.ui.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue

import com.rennono.nasagant.offline.OfflineFileEntry

/** 一个网页下载任务 */
class WebDownloadTask(val url: String, val fileName: String) {
    var progress by mutableIntStateOf(-1)   // -1=进度未知
    var status by mutableIntStateOf(0)      // 0=下载中, 1=成功, 其他=失败
    var completedTime by mutableLongStateOf(0L)
    /**
     * Set on success; persist writes the task only when this is non-null and has a non-empty uri.
     */
    var entry: OfflineFileEntry? = null
}
