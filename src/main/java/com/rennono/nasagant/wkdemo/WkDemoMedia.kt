/*
 * Serves the /media/ routes of the demo server from files under media/ in the demo root, and
 * returns null for any other path. serve reads the path and key query parameters, rejects bad
 * ones, then dispatches on the operation name: listing, ranged streaming, metadata with saved
 * position, per-key user data, rename and delete. Per-key user data is a JSON file under
 * mediauser/ that can hold a positions object mapping relative paths to playback positions.
 */
package com.rennono.nasagant.wkdemo

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * demo 服务器的媒体接口（MediaFeedRepo 调用），数据来自 demo 文件夹：视频在 media/ 下（子文件夹为分类），
 * 用户数据在 mediauser/<key>.json。
 */
object WkDemoMedia {
    /**
     * Extensions, compared in lowercase, that the list operation includes.
     */
    private val VIDEO = setOf("mp4", "m4v", "mkv", "webm", "mov", "3gp", "ts", "avi", "flv")

    private fun res(s: String, st: Status = Status.OK) = NanoHTTPD.newFixedLengthResponse(st, "application/json", s)

    fun serve(root: File, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        // removePrefix returns the uri unchanged when the prefix is absent, and the comparison
        // turns that case into null. For example, /media/list gives op list.
        val op = session.uri.removePrefix("/media/").takeIf { it != session.uri } ?: return null
        // The canonical form resolves .. and links, so the containment check compares real paths.
        val dir = File(root, "media").apply { mkdirs() }.canonicalFile
        fun arg(k: String) = session.parameters[k]?.firstOrNull().orEmpty()
        // With no path argument, f is the media folder itself, which the check rejects for every
        // file operation.
        val f = File(dir, arg("path")).canonicalFile
        // The relative path is the key into positions; only meta uses it, after f has passed the
        // containment check.
        val rel = f.relativeTo(dir).invariantSeparatorsPath
        val key = arg("key")
        val user = File(root, "mediauser/$key.json")
        fun userData() = JSONObject(if (user.isFile) user.readText() else "{}")
        // 文件须落在 media/ 之内；key 只许字母数字
        if (!key.matches(Regex("[\\w-]*")) || op != "list" && op != "user" && (!f.path.startsWith(dir.path + File.separator) || !f.isFile))
            return res("bad path or key", Status.BAD_REQUEST)
        return when (op) {
            "list" -> res(JSONArray(dir.walk().filter { it.isFile && it.extension.lowercase() in VIDEO }
                .map { it.relativeTo(dir).invariantSeparatorsPath }.sorted().toList()).toString())
            "file" -> file(f, session.headers["range"])
            "meta" -> res(JSONObject().put("size", f.length()).put("time", f.lastModified())
                .put("pos", userData().optJSONObject("positions")?.optLong(rel) ?: 0).toString())
            "user" -> when {
                key.isEmpty() -> res("no key", Status.BAD_REQUEST)
                session.method == NanoHTTPD.Method.POST -> {
                    // For a body that is not a form, parseBody puts the raw text under postData.
                    // It is parsed as JSON and written back out, so a body that is not JSON throws
                    // here.
                    val m = HashMap<String, String>().also { session.parseBody(it) }
                    user.parentFile!!.mkdirs()
                    user.writeText(JSONObject(m["postData"] ?: "{}").toString())
                    res("{}")
                }
                else -> res(userData().toString())
            }
            "rename" -> {
                val n = arg("name")
                val to = File(f.parentFile, n)
                // Rejects blank names, names with separators, existing targets and a failed
                // renameTo with 409. The file stays in the same folder, and the reply is its new
                // relative path.
                if (n.isBlank() || '/' in n || '\\' in n || to.exists() || !f.renameTo(to)) res("rename failed", Status.CONFLICT)
                else res(to.relativeTo(dir).invariantSeparatorsPath)
            }
            "delete" -> if (f.delete()) res("{}") else res("delete failed", Status.INTERNAL_ERROR)
            else -> res("not found", Status.NOT_FOUND)
        }
    }

    /** 视频字节，支持 Range: bytes=a-b / a- / -n（播放器分段读取与拖动）。 */
    private fun file(f: File, range: String?): NanoHTTPD.Response {
        val len = f.length()
        // Takes the first bytes=a-b match; anything after it is ignored. With no header, the whole
        // file is sent with 200.
        val m = Regex("bytes=(\\d*)-(\\d*)").find(range ?: "")
        val (a, b) = m?.destructured?.toList() ?: listOf("", "")
        // The suffix form -n starts n bytes before the end, e.g. len 1000 with bytes=-200 gives
        // start 800 and end 999. A bare bytes=- uses n = len and starts at 0.
        val start = if (a.isEmpty()) (len - (b.toLongOrNull() ?: len)).coerceAtLeast(0) else a.toLong()
        // An end beyond the file is clipped to the last byte, e.g. bytes=500-5000 on 1000 bytes
        // gives 500-999.
        val end = if (a.isEmpty() || b.isEmpty()) len - 1 else minOf(b.toLong(), len - 1)
        // A start past the end, such as bytes=1200- on 1000 bytes, returns 416 with the total
        // length.
        if (m != null && start > end) return res("", Status.RANGE_NOT_SATISFIABLE).apply { addHeader("Content-Range", "bytes */$len") }
        // The stream is skipped to start and sent with length end-start+1. Without a header, start
        // is 0 and end is len-1.
        return NanoHTTPD.newFixedLengthResponse(if (m != null) Status.PARTIAL_CONTENT else Status.OK, NanoHTTPD.getMimeTypeForFile(f.name),
            FileInputStream(f).apply { skip(start) }, end - start + 1).apply {
            addHeader("Accept-Ranges", "bytes")
            if (m != null) addHeader("Content-Range", "bytes $start-$end/$len")
        }
    }
}
