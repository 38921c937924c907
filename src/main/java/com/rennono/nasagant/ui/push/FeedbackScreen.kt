/*
 * Sends the typed feedback to the portal's /feedback path together with this device's code and the
 * account uid, then shows the outcome below the button. Blank text is rejected locally and no
 * request is made.
 */
package com.rennono.nasagant.ui.push

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.net.portal
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 意见反馈：把文字连同本机唯一码、账号 uid 交给门户。 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleBar("意见反馈", onBack)
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("反馈内容") }, minLines = 4)
        Button(onClick = {
            if (text.isBlank()) msg = "请输入反馈内容"
            else scope.launch {
                msg = try {
                    withContext(Dispatchers.IO) {
                        // The text is trimmed before sending, and ensureCode runs on the IO
                        // dispatcher along with the request.
                        portal(ctx, "/feedback", "text" to text.trim(), "user" to UniqueCode.ensureCode(ctx), "uid" to PushRepo.accountUid(ctx))
                    }
                    // The field is cleared only when portal returns without throwing. On failure
                    // the text stays so it can be sent again, and the message shows the
                    // exception's message.
                    text = ""
                    "反馈已提交，谢谢！"
                } catch (e: Exception) { "提交失败：${e.message}" }
            }
        }) { Text("提交") }
        if (msg.isNotEmpty()) Text(msg)
    }
}
