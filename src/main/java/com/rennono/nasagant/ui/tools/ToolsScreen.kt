/*
 * Applies one of a fixed list of text transforms to the typed input when its button is pressed,
 * and shows the output. Any exception from a transform is caught and shown as an invalid-input
 * message.
 */
package com.rennono.nasagant.ui.tools

import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.ui.web.TitleBar
import java.security.MessageDigest

/**
 * Hashes the UTF-8 bytes of s and writes two lowercase hex digits per byte, so MD5 yields 32
 * characters and SHA-256 yields 64.
 */
private fun hash(alg: String, s: String) =
    MessageDigest.getInstance(alg).digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** 每个工具：名称 → 由输入算出结果（输入无效时抛异常，显示为"输入无效"）。 */
private val tools: List<Pair<String, (String) -> String>> = listOf(
    "Base64 编码" to { s -> Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP) },
    "Base64 解码" to { s -> String(Base64.decode(s, Base64.DEFAULT)) },
    "MD5" to { s -> hash("MD5", s) },
    "SHA-256" to { s -> hash("SHA-256", s) },
)

/** 工具(service=34)：输入文本，选 Base64 编码/解码或哈希，显示结果。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolsScreen(onBack: () -> Unit) {
    var input by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    Column(Modifier.padding(8.dp)) {
        TitleBar("工具", onBack)
        OutlinedTextField(input, { input = it }, label = { Text("输入") })
        // The buttons come straight from the tools list, so adding a pair there adds a button in
        // the same order.
        FlowRow {
            tools.forEach { (name, f) ->
                OutlinedButton({ result = runCatching { f(input) }.getOrElse { "输入无效" } }, Modifier.padding(4.dp)) { Text(name) }
            }
        }
        // result changes only on a button press, so editing the input leaves the previous output
        // shown until the next press.
        Text(result, Modifier.padding(8.dp))
    }
}
