/*
 * Offers three fixed amounts. Tapping one sends that amount and this device's code to the portal's
 * /reward/pay path on the IO dispatcher, then shows whether the JSON reply reports paid. Each tap
 * launches its own coroutine, and all of them write the one shared message.
 */
package com.rennono.nasagant.ui.reward

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.net.portal
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 打赏：选金额后向门户的支付接口下单，按它答复的支付状态显示结果。 */
@Composable
fun RewardScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var msg by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleBar("打赏支持", onBack)
        Text("觉得好用，可以请作者喝杯咖啡")
        for (yuan in listOf(6, 18, 68)) Button(onClick = {
            scope.launch {
                // This is set first so that the progress text shows while the request runs. The
                // try's result then replaces it.
                msg = "支付中…"
                msg = try {
                    val paid = withContext(Dispatchers.IO) {
                        // optBoolean gives false when the paid field is absent, so such a reply
                        // shows as not completed. A reply that is not JSON throws and is shown as
                        // a failure.
                        JSONObject(portal(ctx, "/reward/pay", "amount" to "$yuan", "user" to UniqueCode.ensureCode(ctx))).optBoolean("paid")
                    }
                    if (paid) "打赏成功，感谢支持！" else "支付未完成"
                } catch (e: Exception) { "支付失败：${e.message}" }
            }
        }) { Text("打赏 ¥$yuan") }
        if (msg.isNotEmpty()) Text(msg)
    }
}
