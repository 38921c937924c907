/*
 * Shows the addresses a file manager or browser can use to reach the NAS, all derived from the
 * saved server URL. Each address has a copy button that puts it on the clipboard and confirms with
 * a toast.
 */
package com.rennono.nasagant.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.web.TitleBar

/** 文件共享(service=1)：由已设置的 NAS 地址得出 SMB 与网页的访问地址，可复制；未设置时提示。 */
@Composable
fun FileShareInfoScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // nasBase turns the saved server URL into the base address. The SMB forms use only its host,
    // while the web entry keeps the whole base.
    val base = Prefs.nasBase(Prefs.serverUrl(ctx))
    val host = Uri.parse(base).host.orEmpty()
    Column(Modifier.padding(8.dp)) {
        TitleBar("文件共享", onBack)
        if (host.isEmpty()) Text("尚未设置 NAS 地址，请先在设置中填写", Modifier.padding(8.dp))
        else listOf("Windows（资源管理器）" to "\\\\$host\\", "macOS / 手机文件管理（SMB）" to "smb://$host/", "网页访问" to "$base/")
            .forEach { (k, v) ->
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(k); Text(v) }
                    TextButton(onClick = {
                        ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(k, v))
                        Toast.makeText(ctx, "已复制：$v", Toast.LENGTH_SHORT).show()
                    }) { Text("复制") }
                }
            }
    }
}
