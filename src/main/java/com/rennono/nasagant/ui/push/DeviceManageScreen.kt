/*
 * Lists the devices that PushRepo reports for the account and lets each one be removed. A reload
 * counter keys a LaunchedEffect that fetches the list on the IO dispatcher. A removal runs on IO
 * in the screen's scope and then bumps the counter, which fetches the list again. A null list
 * stands for a failed fetch and is shown as a note.
 */
package com.rennono.nasagant.ui.push

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设备管理（从设置进入）：本账号在门户登记的设备，可移除。 */
@Composable
fun DeviceManageScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // null means the fetch failed and empty means there are no devices. The list starts empty, so
    // until the first fetch returns the note reads as no devices.
    var devices by remember { mutableStateOf<List<Pair<String, String>>?>(emptyList()) }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // runCatching turns any exception from the fetch into null.
    LaunchedEffect(reload) { devices = withContext(Dispatchers.IO) { runCatching { PushRepo.devices(ctx) }.getOrNull() } }
    Column {
        TitleBar("设备管理", onBack)
        val list = devices
        // The unbound-account check comes first, so its note wins over a failed or empty fetch.
        val note = when { PushRepo.accountUid(ctx).isEmpty() -> "未绑定账号"; list == null -> "获取设备失败"; list.isEmpty() -> "暂无设备"; else -> "" }
        if (note.isNotEmpty()) Text(note, Modifier.padding(16.dp))
        list?.forEach { (code, name) ->
            Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The row whose code equals this device's current code is marked as this device.
                Text("$name  $code" + if (code == UniqueCode.currentCode(ctx)) "（本机）" else "", Modifier.weight(1f))
                // reload++ runs after the removal whether or not it succeeded, because runCatching
                // swallows failures, so the list is fetched again either way.
                TextButton({ scope.launch { withContext(Dispatchers.IO) { runCatching { PushRepo.removeDevice(ctx, code) } }; reload++ } }) { Text("移除") }
            }
        }
    }
}
