/*
 * Gathers device facts once when the screen enters composition: maker and model, Android release
 * and API level, screen pixels and density, network interface addresses, and data-partition space.
 * It shows them as label and value lines in a scrolling column.
 */
package com.rennono.nasagant.ui.share

import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.ui.web.TitleBar
import java.net.NetworkInterface

/** 本机信息(service=10)：型号、系统版本、屏幕、网络地址、存储，均取自系统。 */
@Composable
fun DeviceInfoScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val facts = remember {
        val dm = ctx.resources.displayMetrics
        // StatFs on the data directory measures the partition that holds internal app storage.
        val st = StatFs(Environment.getDataDirectory().path)
        // 已启用、非回环网卡上的地址（IPv6 去掉 %网卡 后缀）
        val ips = runCatching {
            // Each address line is the interface name followed by the address, e.g. wlan0 and its
            // IPv4 address. Any failure while listing interfaces gives an empty list, which is
            // shown as 无.
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { n -> n.inetAddresses.toList().map { "${n.name} ${it.hostAddress?.substringBefore('%')}" } }
        }.getOrDefault(emptyList())
        listOf(
            "型号" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "系统" to "Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）",
            "屏幕" to "${dm.widthPixels}×${dm.heightPixels}，${dm.densityDpi} dpi",
            "网络地址" to ips.joinToString("\n").ifEmpty { "无" },
            "存储" to "可用 ${Formatter.formatFileSize(ctx, st.availableBytes)} / 共 ${Formatter.formatFileSize(ctx, st.totalBytes)}",
        )
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
        TitleBar("本机信息", onBack)
        facts.forEach { (k, v) -> Text("$k：$v", Modifier.padding(8.dp)) }
    }
}
