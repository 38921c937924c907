package com.rennono.nasagant.net

import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rennono.nasagant.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** 剪贴板第一条的文字（无内容为 null）。 */
fun readClipboardText(ctx: Context): String? =
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString()

object CjClipboard {
    var pendingOpenMessages by mutableStateOf(false)
    var pendingDownloadLink by mutableStateOf<String?>(null)
    var pendingDownloadRaw by mutableStateOf<String?>(null)
}

object PendingNasDownload {
    var link: String? = null
}

/** 消息页的一条：分享条目或推送消息。 */
data class CjEntry(val title: String, val url: String, val time: Long = System.currentTimeMillis())

object CjCode {
    /** 分享条目的文本格式：前缀 + Base64(JSON {"title","url","time"})；encode 与 decode 互逆。 */
    private const val PREFIX = "NASCJ:"
    private val LINK = Regex("""(?i)(?:(?:https?|ftp|ed2k|thunder)://|magnet:\?)[^\s，。；！？"'<>]+""")

    fun encodeCjEntry(e: CjEntry): String = PREFIX + Base64.encodeToString(
        JSONObject().put("title", e.title).put("url", e.url).put("time", e.time).toString().toByteArray(), Base64.NO_WRAP)

    /** 非本格式或内容损坏时为 null。 */
    fun decodeCjEntry(text: String): CjEntry? = try {
        val t = text.trim()
        if (!t.startsWith(PREFIX)) null
        else JSONObject(String(Base64.decode(t.substring(PREFIX.length), Base64.DEFAULT)))
            .run { CjEntry(getString("title"), getString("url"), getLong("time")) }
    } catch (_: Exception) { null }

    /** 文字中的第一个下载链接（http(s)/ftp/ed2k/thunder/magnet），没有为 ""。 */
    fun matchDownloadLink(text: String): String = LINK.find(text)?.value ?: ""

    /** NAS /downloads 页：把链接填进 form#dl 的 input#url 并提交，开始下载。 */
    fun buildDownloadInjectScript(link: String): String =
        "(function(){var f=document.getElementById('dl'),i=document.getElementById('url');" +
            "if(!f||!i)return false;i.value=${JSONObject.quote(link)};" +
            "if(f.requestSubmit)f.requestSubmit();else f.submit();return true;})();"
}

/** 消息页条目（最新在前），存于设置 "cjStore"，重启后仍在。 */
object CjStore {
    val entries = mutableStateListOf<CjEntry>()
    private var app: Context? = null

    /** 每个应用进程载入一次。 */
    @Synchronized fun init(ctx: Context) {
        val a = ctx.applicationContext
        if (a === app) return
        app = a
        val arr = JSONArray(Prefs.get(a, "cjStore", "[]"))
        entries.clear()
        entries.addAll((0 until arr.length()).mapNotNull { CjCode.decodeCjEntry(arr.getString(it)) })
    }

    /** 相同条目只存一次。 */
    @Synchronized fun add(entry: CjEntry) {
        if (entry in entries) return
        entries.add(0, entry)
        app?.let { Prefs.set(it, "cjStore", JSONArray(entries.map(CjCode::encodeCjEntry)).toString()) }
    }
}
