/*
 * Implements the HTML pages and login of the demo NAS server. serve answers the open routes
 * (login, speed test, debug) directly. Every other route needs a token from the URL parameter or
 * the wk_token cookie; without one it returns a login form that posts back with the requested
 * path. Tokens live only in an in-memory set, so a restart invalidates them. The message boards
 * and offline downloads keep their data as files under the demo root.
 */
package com.rennono.nasagant.wkdemo

import com.rennono.nasagant.App
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import java.io.File
import java.io.InputStream
import java.util.Collections
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * demo 服务器的 NAS 页面（/、/speedtest、/debug、/post、/downloads、/chat）与登录。
 *
 * 登录：POST /login（user、pass）成功时返回 {"token":…} 并设 cookie wk_token（带 to 时跳回 to）。
 * /、/post、/downloads、/chat 要 token（URL 参数或 cookie），否则给登录表单；token 只在本次运行内有效。
 */
object WkDemoPages {
    const val USER = "admin"
    /**
     * Synchronized because NanoHTTPD serves requests on separate threads. Holds every token issued
     * since the object was loaded.
     */
    private val tokens = Collections.synchronizedSet(HashSet<String>())

    /** demo NAS 的登录密码：首次使用时随机生成，存于 demo 文件夹。 */
    @Synchronized fun password(root: File): String = File(root, ".passwd").let { f ->
        if (f.exists()) f.readText() else UUID.randomUUID().toString().take(8).also(f::writeText)
    }

    /**
     * Always returns a response; unknown paths end as 404, but only after passing the token check.
     */
    fun serve(root: File, s: IHTTPSession): Response {
        // The body is parsed first so POST form fields appear in parms. A parse failure is
        // ignored, leaving only the query fields.
        if (s.method == Method.POST) try { s.parseBody(HashMap()) } catch (_: Exception) {}
        val p = s.parms
        // Trailing slashes are dropped, e.g. /post/ becomes /post, and / becomes empty and then /.
        val path = s.uri.trimEnd('/').ifEmpty { "/" }
        when (path) {
            "/login" -> return login(root, p)
            "/speedtest" -> return page("测速", SPEED)
            "/speedtest/data" -> return data(p["bytes"]?.toLongOrNull() ?: 20_000_000L)
            "/debug" -> return page("调试", "<pre>" + esc("${s.method} ${s.uri}${s.queryParameterString?.let { "?$it" } ?: ""}\n来自 ${s.remoteIpAddress}\n\n" +
                s.headers.entries.joinToString("\n") { "${it.key}: ${it.value}" }) + "</pre>")
        }
        // A URL token counts only if it was issued during this run.
        val token = p["token"]?.takeIf { it in tokens }
        // The hidden to field carries the requested uri, so a successful login returns there.
        // Without a valid token the response is 401.
        if (token == null && s.cookies.read("wk_token") !in tokens) return page("登录 NAS",
            "<form method=post action=/login><input type=hidden name=to value='${esc(s.uri)}'>" +
                "<input name=user placeholder=用户名> <input name=pass type=password placeholder=密码> <button>登录</button></form>", Status.UNAUTHORIZED)
        val r = when (path) {
            "/" -> page("本地demo NAS", listOf("speedtest" to "测速", "debug" to "调试", "post" to "发帖", "downloads" to "离线下载", "chat" to "聊天")
                .joinToString("") { "<p><a href=/${it.first}>${it.second}</a></p>" })
            "/post" -> board(root, s, "post.txt", "发帖")
            "/chat" -> board(root, s, "chat.txt", "聊天")
            "/downloads" -> downloads(File(root, "downloads").apply { mkdirs() }, s)
            else -> NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "not found")
        }
        // A valid URL token is also set as a cookie, so later links without the parameter stay
        // logged in.
        if (token != null) r.addHeader("Set-Cookie", "wk_token=$token; Path=/")
        return r
    }

    private fun login(root: File, p: Map<String, String>): Response {
        // The password is read from .passwd, or created there, on every attempt.
        if (p["user"] != USER || p["pass"] != password(root)) return page("登录失败", "用户名或密码错误", Status.FORBIDDEN)
        // A random UUID without dashes gives 32 hex characters.
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens += t
        // Only paths on this server are accepted; a leading // would be a protocol-relative URL to
        // another host.
        val to = p["to"]?.takeIf { it.startsWith("/") && !it.startsWith("//") }
        val r = if (to != null) redirect(to) else NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", "{\"token\":\"$t\"}")
        // Both the JSON reply and the redirect set the cookie.
        return r.apply { addHeader("Set-Cookie", "wk_token=$t; Path=/") }
    }

    /** 留言板：POST msg 追加到 demo 文件夹的 [file]（每行"时间\t内容"），GET 列出全部。 */
    private fun board(root: File, s: IHTTPSession, file: String, title: String): Response {
        val f = File(root, file)
        if (s.method == Method.POST) {
            // Every whitespace run, including newlines and tabs, collapses to one space. This
            // keeps each message on one line and leaves the tab as the only separator.
            val m = s.parms["msg"]?.replace(Regex("\\s+"), " ")?.trim()
            // Locking on the object serializes appends from parallel requests to both boards. Each
            // line is month-day and time, a tab, then the text.
            if (!m.isNullOrEmpty()) synchronized(this) { f.appendText("%tm-%<td %<tT\t%s\n".format(Date(), m)) }
            // Redirecting after POST means a page reload repeats the GET, not the post.
            return redirect(s.uri)
        }
        // Both the time and the text are escaped before they go into the HTML.
        val list = (if (f.exists()) f.readLines() else emptyList()).joinToString("") {
            "<li><small>${esc(it.substringBefore('\t'))}</small> ${esc(it.substringAfter('\t'))}</li>"
        }
        return page(title, "<ul>$list</ul><form method=post><input name=msg> <button>发送</button></form>")
    }

    /**
     * 离线下载：POST url 在后台把链接下载到 demo 文件夹 downloads/（下载中为 .part，失败为 .failed）。
     * 脚本入口（CjCode.buildDownloadInjectScript）：把链接填入 #url 并提交 #dl。
     */
    private fun downloads(dir: File, s: IHTTPSession): Response {
        if (s.method == Method.POST) {
            // Missing or invalid URLs are dropped silently. fetch starts its own thread, so the
            // redirect returns right away.
            s.parms["url"]?.trim()?.toHttpUrlOrNull()?.let { fetch(it, dir) }
            return redirect("/downloads")
        }
        // Lists every file in the folder, including .part and .failed entries, with sizes in
        // bytes.
        val list = dir.listFiles().orEmpty().joinToString("") { "<li>${esc(it.name)} (${it.length()} B)</li>" }
        return page("离线下载", "<form id=dl method=post><input id=url name=url placeholder=下载链接> <button>下载</button></form><ul>$list</ul>")
    }

    private fun fetch(url: HttpUrl, dir: File) = thread {
        // The name is the last non-blank path segment, with the characters \ / : * ? " < > |
        // replaced and leading dots removed, e.g. /a/..x.mp4 gives x.mp4.
        val name = url.pathSegments.lastOrNull { it.isNotBlank() }?.replace(Regex("[\\\\/:*?\"<>|]"), "_")?.trimStart('.')
        // A URL with no usable segment, or one left empty after cleanup, falls back to download.
        var f = File(dir, name?.ifEmpty { null } ?: "download")
        // If the name is taken, a prefix of the current milliseconds is added.
        if (f.exists()) f = File(dir, "${System.currentTimeMillis()}_${f.name}")
        // The body is written under .part, so the listing shows an unfinished download apart from
        // finished ones.
        val part = File(dir, f.name + ".part")
        try {
            App.okHttp.newCall(Request.Builder().url(url).build()).execute().use { r ->
                check(r.isSuccessful) { "HTTP ${r.code}" }
                part.outputStream().use { r.body!!.byteStream().copyTo(it) }
            }
            // The file is renamed to its final name only after the whole body is copied.
            part.renameTo(f)
        } catch (e: Exception) {
            // On any failure the partial file is removed, and a .failed file holds the exception
            // text.
            part.delete(); File(dir, f.name + ".failed").writeText(e.toString())
        }
    }

    /** 测速数据：[n] 个生成的字节（定长响应只读 n 个）。 */
    private fun data(n: Long) = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/octet-stream", object : InputStream() {
        // The bulk read reports len bytes without filling b, so the stream never ends. The fixed
        // length, clamped to 0..500,000,000, decides how much is sent.
        override fun read() = 0
        override fun read(b: ByteArray, off: Int, len: Int) = len
    }, n.coerceIn(0, 500_000_000))

    /**
     * The page script fetches 20,000,000 bytes from /speedtest/data, with a random parameter so
     * the browser cannot reuse a cached copy. It reports speed as bytes*8/seconds/1e6 Mbps, e.g.
     * 20 MB in 2 s gives 80 Mbps.
     */
    private const val SPEED = "<p id=r></p><button onclick=t()>开始测速</button><script>" +
        "async function t(){r.textContent='测速中…';const a=performance.now();" +
        "const b=await(await fetch('/speedtest/data?bytes=20000000&r='+Math.random())).arrayBuffer();const s=(performance.now()-a)/1000;" +
        "r.textContent='下载 '+(b.byteLength/1e6).toFixed(1)+' MB，用时 '+s.toFixed(2)+' 秒，速度 '+(b.byteLength*8/s/1e6).toFixed(1)+' Mbps'}</script>"

    /**
     * 303 See Other, so the browser follows with a GET.
     */
    private fun redirect(to: String) =
        NanoHTTPD.newFixedLengthResponse(Status.REDIRECT_SEE_OTHER, "text/plain", "").apply { addHeader("Location", to) }

    /**
     * Every page shares this minimal HTML shell. body is inserted as given, so callers escape user
     * text with esc.
     */
    private fun page(title: String, body: String, st: Status = Status.OK) = NanoHTTPD.newFixedLengthResponse(st, "text/html; charset=utf-8",
        "<!DOCTYPE html><meta charset=utf-8><meta name=viewport content='width=device-width'><title>$title</title><h3>$title</h3>$body")

    /**
     * & is replaced first so the entities added afterwards are not escaped twice. Double quotes
     * are left as they are, so values built with esc go into single-quoted attributes.
     */
    private fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")
}
