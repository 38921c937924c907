/*
 * Stand-in for the maker's portal (http://portal.example/...), which can't be had here: a small
 * HTTP server (the JDK's) with its state in memory, serving only the endpoints that the app calls.
 * Tests start it in-process (PortalStub.start()) and point the app's "portalBase" setting at it;
 * `main` runs it on its own (see README). Sign-in and payment are plain stand-ins.
 */
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import java.util.UUID
import org.json.JSONObject

object PortalStub {
    private var server: HttpServer? = null
    private val posts = mutableListOf<String>()                      // 沙龙帖子
    private val readUpTo = mutableMapOf<String, Int>()               // 唯一码 → 已读帖数
    private val accounts = mutableMapOf<String, Pair<String, String>>() // 账号 → (密码, uid)
    val feedback = mutableListOf<Map<String, String>>()
    private val profiles = mutableMapOf<String, Pair<String, String>>() // uid/唯一码 → (昵称, 头像 base64)
    private val verifyCodes = mutableMapOf<String, String>()         // 云验证码 → 验证它的唯一码（"" 未验证）
    /** 最新版本（versionCode, versionName, 安装包）；测试可换成更新的版本。 */
    @Volatile var newest = Triple(1L, "1.0", ByteArray(0))

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port) and returns its base URL. */
    @Synchronized fun start(port: Int = 0): String {
        server?.let { return "http://127.0.0.1:${it.address.port}" }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    @Synchronized fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        val q = params(ex.requestURI.rawQuery) + params(String(ex.requestBody.readBytes()))
        val user = q["user"].orEmpty()
        val (code, body) = when (ex.requestURI.path) {
            "/push/poll", "/push/send", "/push/devices", "/push/device/remove" -> push(ex.requestURI.path, q)
            "/club/unread" -> 200 to """{"unread":${posts.size - (readUpTo[user] ?: 0)}}"""
            // 沙龙页：可发帖（text），打开即把全部帖子记为该唯一码已读
            "/club/" -> {
                q["text"]?.takeIf { it.isNotBlank() }?.let { posts += it }
                readUpTo[user] = posts.size
                200 to "<form method=post><input name=text><button>发帖</button></form>" +
                    posts.reversed().joinToString("") { "<p>" + it.replace("&", "&amp;").replace("<", "&lt;") + "</p>" }
            }
            // 登录替身：首次出现的账号记下密码并分配 uid，之后密码须一致
            "/account/bind" -> {
                val a = q["account"].orEmpty(); val p = q["password"].orEmpty()
                if (a.isEmpty() || p.isEmpty()) 400 to "账号或密码为空"
                else accounts.getOrPut(a) { p to "u" + (accounts.size + 1) }.let { (pw, uid) ->
                    if (pw == p) 200 to """{"uid":"$uid"}""" else 403 to "密码错误"
                }
            }
            "/feedback" -> if (q["text"].isNullOrBlank()) 400 to "反馈内容为空" else { feedback += q; 200 to """{"ok":true}""" }
            "/profile" -> {
                if (ex.requestMethod == "POST") profiles[user] = q["nickname"].orEmpty() to q["avatar"].orEmpty()
                val p = profiles[user]
                200 to JSONObject(mapOf("nickname" to p?.first.orEmpty(), "avatar" to p?.second.orEmpty())).toString()
            }
            "/update" -> 200 to JSONObject(mapOf("versionCode" to newest.first, "versionName" to newest.second, "url" to "/update/app.apk")).toString()
            "/update/app.apk" -> newest.third.let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it); return }
            "/ip" -> 200 to ex.remoteAddress.address.hostAddress
            // 门户网页要求扫码确认时领一个一次性验证码（放进二维码）；App 扫到后交给 /verify
            "/verify/new" -> 200 to UUID.randomUUID().toString().take(8).also { verifyCodes[it] = "" }
            "/verify" -> when (verifyCodes[q["code"]]) {
                null -> 404 to "验证码无效"
                "" -> { verifyCodes[q["code"]!!] = user; 200 to "验证成功" }
                else -> 409 to "验证码已使用"
            }
            "/reward/pay" -> 200 to """{"paid":false}"""   // 支付替身：一律未支付
            else -> 404 to "not found"
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (body.startsWith("{") || body.startsWith("[")) "application/json; charset=utf-8" else "text/html; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // Push: messages (to a device code or an account uid), devices code -> (uid, name), removed "uid/code".
    private class Msg(val id: Int, val to: String, val title: String, val url: String, val time: Long)
    private val msgs = mutableListOf<Msg>()
    private val devices = mutableMapOf<String, Pair<String, String>>()
    private val removed = mutableSetOf<String>()

    @Synchronized private fun push(path: String, q: Map<String, String>): Pair<Int, String> {
        val (dev, uid, to) = listOf(q["code"].orEmpty(), q["uid"].orEmpty(), q["to"].orEmpty())
        return when (path) {
            // A poll registers the device under its account, unless it was removed from it (then it hears so once).
            "/push/poll" -> {
                val gone = uid.isNotEmpty() && removed.remove("$uid/$dev")
                if (uid.isNotEmpty() && !gone) devices[dev] = uid to q["name"].orEmpty()
                val after = q["after"]?.toIntOrNull() ?: 0
                val mine = msgs.filter { it.id > after && (it.to == dev || uid.isNotEmpty() && !gone && it.to == uid) }
                200 to JSONObject().put("removed", gone).put("messages", JSONArray(mine.map {
                    JSONObject().put("id", it.id).put("title", it.title).put("url", it.url).put("time", it.time) })).toString()
            }
            // Only to the sender's account or to one of its devices.
            "/push/send" -> if (uid.isEmpty() || to != uid && devices[to]?.first != uid) 403 to "not your device" else {
                msgs += Msg(msgs.size + 1, to, q["title"].orEmpty(), q["url"].orEmpty(), System.currentTimeMillis())
                200 to "{\"id\":${msgs.size}}"
            }
            "/push/devices" -> 200 to JSONArray(devices.filter { uid.isNotEmpty() && it.value.first == uid }
                .map { JSONObject().put("code", it.key).put("name", it.value.second) }).toString()
            else -> if (uid.isEmpty() || devices[dev]?.first != uid) 404 to "not found" else {
                devices.remove(dev); removed += "$uid/$dev"; 200 to "{}"
            }
        }
    }

    private fun params(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    @JvmStatic fun main(args: Array<String>) {
        println("portal stand-in at " + start(args.firstOrNull()?.toInt() ?: 8090))
    }
}
