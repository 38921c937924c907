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
    /** 服务器地址为本地demo 时，打开前需要 demo 服务在运行的服务。 */
    val NEED_SERVER_IDS = setOf(2, 5, 7, 19, 20, 21, 22, 30)

    /** 用户已同意开启本地demo（不再提示风险）。 */
    fun isRiskWarnOff(ctx: Context): Boolean = Prefs.get(ctx, "demoRiskWarnOff", "") == "1"

    /** 记下同意，在后台线程启动 demo 服务，结果在主线程交给 [done]。 */
    fun startConsentedAsync(ctx: Context, done: (Boolean) -> Unit) {
        val app = ctx.applicationContext
        Prefs.set(app, "demoRiskWarnOff", "1")
        thread {
            val ok = WkDemoServer.start(app)
            if (ok) syncRunningDemoHost(app)
            Handler(Looper.getMainLooper()).post { done(ok) }
        }
    }

    /** 服务运行中时，让已保存的本地demo 地址（demo 端口）跟上服务当前可访问的主机地址。 */
    fun syncRunningDemoHost(ctx: Context) {
        if (!WkDemoServer.isRunning) return
        WkDemoServer.refreshHost(ctx)
        val u = try { URI(Prefs.nasBase(Prefs.serverUrl(ctx))) } catch (_: Exception) { return }
        if (u.port == WkDemoServer.PORT && u.host != WkDemoServer.host) Prefs.set(ctx, "serverUrl", WkDemoServer.baseUrl())
    }
}

private const val RISK = "本地demo 会在本机启动一个演示 NAS 服务（端口 ${WkDemoServer.PORT}），同一局域网内的设备也能访问它。是否开启？"

/** 需要 demo 服务但服务未运行时的启动确认。 */
@Composable
fun WkDemoEntryStartDialog(onStart: () -> Unit, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("开启本地demo") },
        text = { Text(RISK) },
        confirmButton = { TextButton(onStart) { Text("开启") } },
        dismissButton = { TextButton(onCancel) { Text("取消") } },
    )
}

/** 首次使用：未同意且未设置 NAS 地址时，[delayMs] 后询问是否开启本地demo；开启后把 NAS 地址设为 demo。 */
@Composable
fun WkDemoLaunchConsent(delayMs: Long) {
    val ctx = LocalContext.current
    var show by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(delayMs)
        show = !WkDemoHelper.isRiskWarnOff(ctx) && Prefs.serverUrl(ctx).isBlank()
    }
    if (!show) return
    AlertDialog(
        onDismissRequest = { show = false },
        title = { Text("没有 NAS？试试本地demo") },
        text = { Text(RISK) },
        confirmButton = {
            TextButton({
                show = false
                WkDemoHelper.startConsentedAsync(ctx) { ok -> if (ok) Prefs.set(ctx, "serverUrl", WkDemoServer.baseUrl()) }
            }) { Text("开启本地demo") }
        },
        dismissButton = { TextButton({ show = false }) { Text("暂不开启") } },
    )
}
