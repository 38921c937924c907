/*
 * Fetches the caller's address from the portal's /ip endpoint on an IO thread. While waiting it
 * shows a spinner; afterwards it shows either the address or the failure reason with a retry
 * button.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.portal
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 公网IP（服务 4）：门户看到的本机来源地址；失败时显示原因与重试。 */
@Composable
fun PublicIpScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var ip by remember { mutableStateOf<String?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Incrementing tries restarts the LaunchedEffect keyed on it, and that restart is the only way
    // a retry fetches again.
    var tries by remember { mutableIntStateOf(0) }
    LaunchedEffect(tries) {
        // Clearing both results first brings the spinner back for the whole duration of the new
        // request.
        ip = null; err = null
        // An exception with no message falls back to a generic network-error text, so the error
        // branch still shows.
        try { ip = withContext(Dispatchers.IO) { portal(ctx, "/ip").trim() } } catch (e: Exception) { err = e.message ?: "网络错误" }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleBar("公网IP", onBack)
        when {
            ip != null -> Text("本机公网IP：$ip", style = MaterialTheme.typography.headlineSmall)
            err != null -> {
                Text("获取失败：$err")
                Button(onClick = { tries++ }) { Text("重试") }
            }
            else -> CircularProgressIndicator()
        }
    }
}
