package com.rennono.nasagant.ui.push

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设备管理（从设置进入）：本账号在门户登记的设备，可移除。 */
@Composable
fun DeviceManageScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var devices by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var status by remember { mutableStateOf("加载中…") }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(reload) {
        if (PushRepo.accountUid(ctx).isEmpty()) { status = "未绑定账号"; return@LaunchedEffect }
        try {
            devices = withContext(Dispatchers.IO) { PushRepo.devices(ctx) }
            status = if (devices.isEmpty()) "暂无设备" else ""
        } catch (_: Exception) { status = "获取设备失败" }
    }
    Column(Modifier.fillMaxSize()) {
        PageBar("设备管理", onBack)
        if (status.isNotEmpty()) Text(status, Modifier.padding(16.dp))
        devices.forEach { (code, name) ->
            Row(Modifier.fillMaxWidth().padding(16.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("$name  $code" + if (code == UniqueCode.currentCode(ctx)) "（本机）" else "", Modifier.weight(1f))
                TextButton({
                    scope.launch {
                        status = try { withContext(Dispatchers.IO) { PushRepo.removeDevice(ctx, code) }; "" } catch (_: Exception) { "移除失败" }
                        reload++
                    }
                }) { Text("移除") }
            }
        }
    }
}
