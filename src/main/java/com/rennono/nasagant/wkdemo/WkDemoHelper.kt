/*
 * Handles consent and startup for the local demo server, and keeps the saved server URL pointing
 * at it. startConsentedAsync records consent, starts WkDemoServer on a background thread and
 * reports back on the main looper. syncRunningDemoHost rewrites the saved URL when the server's
 * host changed. Two dialogs share DemoDialog: one confirms a start when a service needs the
 * server, the other offers the demo on first launch.
 */
package com.rennono.nasagant.wkdemo

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.rennono.nasagant.data.Prefs
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.delay

object WkDemoHelper {
    /** 地址为本地demo 时需要 demo 服务在运行的服务。 */
    val NEED_SERVER_IDS = setOf(2, 5, 7, 19, 20, 21, 22, 30)

    /** 用户已同意开启本地demo（不再提示风险）。 */
    fun isRiskWarnOff(ctx: Context): Boolean = Prefs.get(ctx, "demoRiskWarnOff", "") == "1"

    /** 记下同意，在后台线程启动 demo 服务，结果在主线程交给 [done]。 */
    fun startConsentedAsync(ctx: Context, done: (Boolean) -> Unit) {
        // Using the application context keeps the background thread from holding the calling
        // screen.
        val app = ctx.applicationContext
        // Consent is saved before the start attempt, so a failed start still turns the warning
        // off.
        Prefs.set(app, "demoRiskWarnOff", "1")
        thread {
            val ok = WkDemoServer.start(app)
            if (ok) syncRunningDemoHost(app)
            // done runs on the main thread, receiving false when start failed.
            Handler(Looper.getMainLooper()).post { done(ok) }
        }
    }

    /** 服务运行中时，让保存的 demo 地址跟上服务当前的主机地址。 */
    fun syncRunningDemoHost(ctx: Context) {
        // Does nothing while the server is stopped, so a saved demo URL is left as it is.
        if (!WkDemoServer.isRunning) return
        WkDemoServer.refreshHost(ctx)
        // A saved URL that URI cannot parse ends the sync without changes.
        val u = try { URI(Prefs.nasBase(Prefs.serverUrl(ctx))) } catch (_: Exception) { return }
        // Only URLs on the demo port with an outdated host are rewritten. A URL on PORT whose host
        // differs from WkDemoServer.host becomes baseUrl(); a URL on any other port is left alone.
        if (u.port == WkDemoServer.PORT && u.host != WkDemoServer.host) Prefs.set(ctx, "serverUrl", WkDemoServer.baseUrl())
    }
}

/** 需要 demo 服务但服务未运行时的启动确认。 */
@Composable
fun WkDemoEntryStartDialog(onStart: () -> Unit, onCancel: () -> Unit) = DemoDialog("开启本地demo", "开启", "取消", onStart, onCancel)

/** 首次使用：未同意且未设置 NAS 地址时，[delayMs] 后询问是否开启本地demo；开启后把 NAS 地址设为 demo。 */
@Composable
fun WkDemoLaunchConsent(delayMs: Long) {
    val ctx = LocalContext.current
    var show by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(delayMs)
        // Checked after the delay, so consent or a URL entered in the meantime suppresses the
        // prompt.
        show = !WkDemoHelper.isRiskWarnOff(ctx) && Prefs.serverUrl(ctx).isBlank()
    }
    if (show) DemoDialog("没有 NAS？试试本地demo", "开启本地demo", "暂不开启", {
        show = false
        // The server URL is set only when the start succeeded. Consent is recorded either way, so
        // this prompt is not shown again.
        WkDemoHelper.startConsentedAsync(ctx) { ok -> if (ok) Prefs.set(ctx, "serverUrl", WkDemoServer.baseUrl()) }
    }) { show = false }
}

@Composable
private fun DemoDialog(title: String, yes: String, no: String, onYes: () -> Unit, onNo: () -> Unit) = AlertDialog(
    onDismissRequest = onNo,
    title = { Text(title) },
    text = { Text("本地demo 会在本机启动一个演示 NAS 服务（端口 ${WkDemoServer.PORT}），同一局域网内的设备也能访问它。是否开启？") },
    confirmButton = { TextButton(onYes) { Text(yes) } },
    dismissButton = { TextButton(onNo) { Text(no) } },
)
