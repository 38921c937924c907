/*
 * Binds this device to a portal account. The entered account and password, together with the
 * device code from UniqueCode, are posted to the portal's bind path off the main thread. The uid
 * in the JSON reply is then saved with the account name in Prefs. The header starts from the uid
 * in PushRepo and shows the bound name once a bind succeeds.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.net.portal
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 账号绑定：用账号密码在门户登录，门户返回的 uid 存为本机绑定的账号。 */
@Composable
fun AccountBindScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty uid means no account is bound, and it decides which header text is shown.
    var uid by remember { mutableStateOf(PushRepo.accountUid(ctx)) }
    var msg by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleBar("账号绑定", onBack)
        Text(if (uid.isEmpty()) "未绑定账号" else "已绑定账号：${Prefs.get(ctx, "account", "")}")
        OutlinedTextField(account, { account = it }, label = { Text("账号") }, singleLine = true)
        OutlinedTextField(password, { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button(onClick = {
            val a = account.trim()
            if (a.isEmpty() || password.isEmpty()) msg = "请输入账号和密码"
            else scope.launch {
                msg = "绑定中…"
                // The value of the try expression becomes the message, so any thrown exception
                // ends as a failure text. That includes a reply that has no uid.
                msg = try {
                    val u = withContext(Dispatchers.IO) {
                        JSONObject(portal(ctx, "/account/bind", "account" to a, "password" to password, "user" to UniqueCode.ensureCode(ctx))).getString("uid")
                    }
                    // Prefs are written only after the uid has been read, so a failed bind leaves
                    // the earlier binding in place.
                    Prefs.set(ctx, "account", a)
                    Prefs.set(ctx, "accountUid", u)
                    uid = u
                    "绑定成功"
                } catch (e: Exception) { "绑定失败：${e.message}" }
            }
        }) { Text("绑定") }
        if (msg.isNotEmpty()) Text(msg)
    }
}
