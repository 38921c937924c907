/*
 * Shown when no NAS server is set. It is a BackColumn page with a NasAddressCheck, seeded from the
 * stored server URL and given onCheck, plus a button that opens settings.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.settings.BackColumn
import com.rennono.nasagant.ui.settings.NasAddressCheck

/** 未设置 NAS 服务器时的页面：填地址保存并检测（能访问即 [onCheck] 重新打开），或去设置。 */
@Composable
fun ServerBlockedScreen(onBack: () -> Unit, onNavigateToSettings: () -> Unit, onWebViewRequested: (String, String) -> Unit, onCheck: () -> Unit) {
    val ctx = LocalContext.current
    // Read from Prefs once per composition entry and handed to NasAddressCheck as the same state
    // object.
    val addr = remember { mutableStateOf(Prefs.serverUrl(ctx)) }
    BackColumn("未设置 NAS 服务器", onBack) {
        Text("请填写 NAS 地址，或在设置中使用本地demo。")
        NasAddressCheck(addr, onCheck)
        Button(onNavigateToSettings) { Text("去设置") }
    }
}
