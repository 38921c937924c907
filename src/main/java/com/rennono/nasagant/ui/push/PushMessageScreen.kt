/*
 * Shows the entries held by CjStore, one row each with title, time and URL, and passes an entry's
 * URL to onWebViewRequested when it is tapped. fmtTime is also used by the reminder screen in this
 * package.
 */
package com.rennono.nasagant.ui.push

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.ui.web.TitleBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds in the default locale and time zone as year-month-day and 24-hour
 * hours:minutes, with a new formatter on every call.
 */
fun fmtTime(t: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(t))

/** 推送消息（服务 24）：剪贴板收到的分享条目与推送的消息，最新在前；点按打开链接。 */
@Composable
fun PushMessageScreen(onBack: () -> Unit, onWebViewRequested: (String, String) -> Unit) {
    // init runs on every composition of this screen, before entries is read.
    CjStore.init(LocalContext.current)
    Column(Modifier.fillMaxSize()) {
        TitleBar("推送消息", onBack)
        if (CjStore.entries.isEmpty()) Text("暂无消息", Modifier.padding(16.dp))
        LazyColumn {
            // toList copies the entries, so this pass builds its rows from a snapshot.
            items(CjStore.entries.toList()) { e ->
                Column(Modifier.fillMaxWidth().clickable(e.url.isNotEmpty()) { onWebViewRequested(e.url, e.title.ifEmpty { e.url }) }
                    .padding(16.dp, 10.dp)) {
                    Text(e.title.ifEmpty { e.url })
                    Text(fmtTime(e.time) + "  " + e.url, style = MaterialTheme.typography.bodySmall)
                }
                HorizontalDivider()
            }
        }
    }
}
