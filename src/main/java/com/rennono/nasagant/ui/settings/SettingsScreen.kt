/*
 * Edits the NAS connection settings. The server address is saved and probed by NasAddressCheck,
 * and the user name and password are written to Prefs on every keystroke. One button starts the
 * local demo server and, when it reports success, points both the saved and the shown address at
 * it; another button opens device management. BackColumn and NasAddressCheck are shared with
 * another screen. The address is passed around as a MutableState so that the check and the demo
 * callback can both change it.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.ui.web.TitleBar
import com.rennono.nasagant.wkdemo.WkDemoHelper
import com.rennono.nasagant.wkdemo.WkDemoServer
import kotlinx.coroutines.launch

/** 设置：NAS 地址（保存并检测）与登录账号、使用本地demo、设备管理。 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onWebViewRequested: (String, String) -> Unit, onNavigateToDeviceManage: () -> Unit) {
    val ctx = LocalContext.current
    // The address is a MutableState object, not a delegated var, so it can be handed to
    // NasAddressCheck and set from the demo callback.
    val addr = remember { mutableStateOf(Prefs.serverUrl(ctx)) }
    var user by remember { mutableStateOf(Prefs.get(ctx, "nasUser", "")) }
    var pass by remember { mutableStateOf(Prefs.get(ctx, "nasPass", "")) }
    var demoMsg by remember { mutableStateOf("") }
    BackColumn("设置", onBack) {
        NasAddressCheck(addr) {}
        // Each edit is saved at once, so the account fields have no separate save step.
        OutlinedTextField(user, { user = it; Prefs.set(ctx, "nasUser", it) }, Modifier.fillMaxWidth(), label = { Text("NAS 用户名") }, singleLine = true)
        OutlinedTextField(pass, { pass = it; Prefs.set(ctx, "nasPass", it) }, Modifier.fillMaxWidth(), label = { Text("NAS 密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        Button({
            demoMsg = "正在开启本地demo…"
            // The in-progress text stays until the callback runs. The callback's result then
            // decides both the saved address and the message.
            WkDemoHelper.startConsentedAsync(ctx) { ok ->
                if (ok) { Prefs.set(ctx, "serverUrl", WkDemoServer.baseUrl()); addr.value = WkDemoServer.baseUrl() }
                demoMsg = if (ok) "本地demo 已开启：${WkDemoServer.baseUrl()}" else "本地demo 开启失败"
            }
        }) { Text("使用本地demo") }
        if (demoMsg.isNotEmpty()) Text(demoMsg)
        Button(onNavigateToDeviceManage) { Text("设备管理") }
    }
}

/** 带返回键标题栏的页面（设置页与 ServerBlockedScreen 共用）。 */
@Composable
internal fun BackColumn(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The title bar and the content are stacked top to bottom inside 12 dp of padding.
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        TitleBar(title, onBack)
        content()
    }
}

/** NAS 地址输入与"保存并检测"：保存到设置，经 HTTP 访问该地址并说明能否访问；有应答时调 [onAnswered]。 */
@Composable
internal fun NasAddressCheck(addr: MutableState<String>, onAnswered: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var msg by remember { mutableStateOf("") }
    OutlinedTextField(addr.value, { addr.value = it }, Modifier.fillMaxWidth(), label = { Text("NAS 地址") }, singleLine = true)
    Button({
        // The trimmed address is saved before the check starts, so it is kept even when the
        // address turns out to be unreachable.
        Prefs.set(ctx, "serverUrl", addr.value.trim())
        msg = "检测中…"
        scope.launch {
            // check gives back a status code or null. Any non-null code counts as reachable, so,
            // for example, 401 shows HTTP 401 and still calls onAnswered.
            val code = AutoLogin.check(addr.value)
            msg = if (code != null) "NAS 可以访问（HTTP $code）" else "无法访问该地址"
            if (code != null) onAnswered()
        }
    }) { Text("保存并检测") }
    if (msg.isNotEmpty()) Text(msg)
}
