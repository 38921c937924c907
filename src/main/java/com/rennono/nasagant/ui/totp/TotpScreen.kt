/*
 * Keeps a list of named Base32 secrets in Prefs as a JSON array of [name, secret] pairs and shows
 * a six-digit time-based code for each. base32Decode checks a secret when it is added and decodes
 * it again on every render. totp hashes the 30-second counter taken from a clock that ticks once
 * per second. Every add or delete rewrites the whole stored array through save().
 */
package com.rennono.nasagant.ui.totp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.web.TitleBar
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Base32 解码（忽略空格、大小写、结尾的 =）；无效时返回 null。 */
internal fun base32Decode(s: String): ByteArray? {
    // buf gathers 5-bit groups and bits counts how many of its low bits are still unwritten. Only
    // those low bits matter, because each output byte is masked with 0xff.
    var buf = 0
    var bits = 0
    val out = ByteArrayOutputStream()
    for (c in s.uppercase().replace(" ", "").trimEnd('=')) {
        val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
        if (v < 0) return null
        buf = (buf shl 5) or v
        bits += 5
        // Once 8 or more bits are pending, the top 8 of them become one byte. For example, after
        // two characters bits is 10, so one byte is written and 2 bits remain.
        if (bits >= 8) { bits -= 8; out.write(buf shr bits and 0xff) }
    }
    // Eight characters give 40 bits, which is 5 bytes; leftover bits that don't fill a byte are
    // dropped. Input yielding no byte at all counts as invalid.
    return out.toByteArray().takeIf { it.isNotEmpty() }
}

/** RFC 6238 动态口令：HMAC-SHA1，30 秒一步，6 位。[sec] 为 Unix 秒。 */
internal fun totp(key: ByteArray, sec: Long): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
    // The counter is Unix seconds divided by 30, as a big-endian 8-byte value. So seconds 30
    // through 59 all give counter 1 and the same code.
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(sec / 30).array())
    // The low 4 bits of the last of the 20 SHA1 bytes pick an offset from 0 to 15. The four bytes
    // there form an int, and clearing its top bit makes it non-negative.
    val n = ByteBuffer.wrap(h, h[19].toInt() and 15, 4).int and 0x7fffffff
    // The value is zero-padded to six digits, so a remainder of 42 shows as 000042.
    return "%06d".format(n % 1_000_000)
}

/** 动态口令(service=29)：添加账户（名称 + Base32 密钥），每秒刷新口令与剩余秒数；存于 Prefs "totpAccounts"。 */
@Composable
fun TotpScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // 每条为 名称 to 密钥
    val accounts = remember {
        // A missing key reads as an empty array; each element is itself a two-item array of name
        // and secret.
        val a = JSONArray(Prefs.get(ctx, "totpAccounts", "[]"))
        mutableStateListOf<Pair<String, String>>().apply { for (i in 0 until a.length()) a.getJSONArray(i).let { add(it.getString(0) to it.getString(1)) } }
    }
    // Serializes the whole list back, and runs after each add or remove so the stored value
    // matches the list on screen.
    fun save() = Prefs.set(ctx, "totpAccounts", JSONArray(accounts.map { JSONArray().put(it.first).put(it.second) }).toString())
    var name by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Advances now once a second while the screen is composed. The countdown and every code read
    // now, so all of them recompute on each tick.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() / 1000 } }
    Column(Modifier.padding(8.dp)) {
        TitleBar("动态口令", onBack)
        OutlinedTextField(name, { name = it }, label = { Text("名称") })
        OutlinedTextField(secret, { secret = it }, label = { Text("密钥（Base32）") })
        Button({
            // Only the name being non-blank and the secret decoding are checked. The name is
            // trimmed, but the secret is stored exactly as typed, spaces and case included.
            if (name.isBlank() || base32Decode(secret) == null) error = "请输入名称和有效的 Base32 密钥"
            else { error = ""; accounts.add(name.trim() to secret); save(); name = ""; secret = "" }
        }) { Text("添加") }
        if (error.isNotEmpty()) Text(error)
        // Shows the seconds left in the current window: at now % 30 equal to 0 it shows 30, and at
        // 29 it shows 1.
        Text("口令 ${30 - now % 30} 秒后刷新", Modifier.padding(8.dp))
        // remove(a) drops the first pair equal to a, so if two entries are identical the earlier
        // one is deleted.
        accounts.toList().forEach { a ->
            Row {
                Column(Modifier.weight(1f)) {
                    Text(a.first)
                    // The !! relies on every stored secret decoding, which the add button checks
                    // before storing it.
                    Text(totp(base32Decode(a.second)!!, now), style = MaterialTheme.typography.headlineMedium)
                }
                TextButton({ accounts.remove(a); save() }) { Text("删除") }
            }
        }
    }
}
