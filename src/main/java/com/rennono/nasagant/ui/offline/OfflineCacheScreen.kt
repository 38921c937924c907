/*
 * Shows the web download tasks from WebDownloadTasks as a list, one row per task with its file
 * name, status text and completion time. Tapping a row opens its file in another app only when the
 * task has a file entry and status 1. The delete button removes the file on disk first and then
 * the task. The rows are built from WebDownloadTasks.tasks each time the screen composes, and open
 * hands the file to the system through a FileProvider URI.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.ui.web.TitleBar
import com.rennono.nasagant.ui.web.WebDownloadTasks
import java.io.File

/** 离线缓存（服务 32）：网页下载的任务列表；点已完成的打开文件，删除连文件一起删。 */
@Composable
fun OfflineCacheScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember runs load only when the screen first enters composition, not on each recomposition,
    // and its result is not kept.
    remember { WebDownloadTasks.load() }
    Column(Modifier.fillMaxSize()) {
        TitleBar("离线缓存", onBack)
        if (WebDownloadTasks.tasks.isEmpty()) Text("暂无下载。网页里下载的文件会保存在这里", Modifier.padding(16.dp))
        LazyColumn {
            // toList copies the tasks, so the rows for this pass come from a snapshot of the list.
            items(WebDownloadTasks.tasks.toList()) { t ->
                ListItem(
                    headlineContent = { Text(t.fileName) },
                    supportingContent = { Text(WebDownloadTasks.statusText(t) + "  " + WebDownloadTasks.formatCompletedTime(t.completedTime)) },
                    trailingContent = {
                        TextButton({ t.entry?.let { File(it.uri).delete() }; WebDownloadTasks.remove(t) }) { Text("删除") }
                    },
                    modifier = Modifier.clickable { t.entry?.takeIf { t.status == 1 }?.let { open(ctx, it) } },
                )
            }
        }
    }
}

/** 交给系统里能打开该类型的应用（FileProvider 授权只读）。 */
private fun open(ctx: Context, e: OfflineFileEntry) {
    // The authority is the package name plus .fileprovider, so it must equal the authority of the
    // FileProvider the app declares.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", File(e.uri))
    try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, e.mime.ifEmpty { "*/*" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (_: Exception) {
        Toast.makeText(ctx, "没有能打开该文件的应用", Toast.LENGTH_SHORT).show()
    }
}
