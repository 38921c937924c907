/*
 * Lets the user enter a link and either send it through PushRepo to one of the account's devices,
 * or copy it as a share code built by CjCode. The device list loads once on IO when the screen
 * opens. Tapping a row sets target to that device's code, which the push button reads. Network
 * work runs on IO, and the outcome is reported with a toast on the main thread.
 */
package com.rennono.nasagant.ui.tvpush

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.CjCode
import com.rennono.nasagant.net.CjEntry
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV推送（服务 33）：经门户把链接推给本账号的一台设备，该设备的轮询收到后发通知、列入消息页；
 * 或复制成分享码（CjCode 格式），别的设备复制后回到应用即收入消息页。
 */
@Composable
fun TvPushScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var url by remember { mutableStateOf("") }
    // Pairs of device code and display name. A failed load leaves the list empty, which shows the
    // no-devices hint.
    var devices by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Holds the code of the selected row; null until a row is tapped, which blocks pushing.
    var target by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun toast(s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
    LaunchedEffect(Unit) { devices = withContext(Dispatchers.IO) { runCatching { PushRepo.devices(ctx) }.getOrDefault(emptyList()) } }
    Column(Modifier.padding(bottom = 16.dp)) {
        TitleBar("TV推送", onBack)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth().padding(16.dp, 0.dp), label = { Text("链接") })
        Text(if (devices.isEmpty()) "账号下暂无设备（需绑定账号）" else "选择设备", Modifier.padding(16.dp, 8.dp))
        devices.forEach { (code, name) ->
            Row(Modifier.fillMaxWidth().selectable(target == code) { target = code }) { RadioButton(target == code, null); Text("$name  $code") }
        }
        Row(Modifier.padding(16.dp, 0.dp)) {
            Button({
                // A delegated state var cannot be smart-cast, so it is read once into a local that
                // is both null-checked and passed to send.
                val to = target
                if (url.isBlank() || to == null) toast("请输入链接并选择设备") else scope.launch(Dispatchers.Main) {
                    // Success means only that send did not throw. It receives the chosen code, an
                    // empty string and the trimmed link.
                    toast(if (withContext(Dispatchers.IO) { runCatching { PushRepo.send(ctx, to, "", url.trim()) } }.isSuccess) "已推送" else "推送失败")
                }
            }) { Text("推送") }
            // Works without a chosen device and is disabled while the link is blank. The encoded
            // entry has an empty first field and the trimmed link.
            OutlinedButton({
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("分享码", CjCode.encodeCjEntry(CjEntry("", url.trim()))))
                toast("已复制分享码")
            }, Modifier.padding(start = 8.dp), enabled = url.isNotBlank()) { Text("复制分享码") }
        }
    }
}
