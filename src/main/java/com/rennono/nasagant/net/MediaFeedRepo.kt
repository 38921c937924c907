package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** NAS 媒体目录里的一个视频：path 为相对路径，category 为所在子文件夹（根目录为空）。 */
data class MediaEntry(val path: String, val name: String, val category: String) {
    companion object {
        fun of(path: String) = MediaEntry(path, path.substringAfterLast('/'), path.substringBeforeLast('/', ""))
    }
}

/** 视频信息：大小（字节）、修改时间（毫秒）、本用户在 NAS 上记下的播放进度（毫秒）。 */
class VideoMeta(val size: Long, val time: Long, val pos: Long)

/** 存在 NAS 上的用户数据：收藏、评论、播放进度（都按视频路径），last 为最后播放的视频。 */
data class UserData(
    val favorites: List<String> = emptyList(),
    val comments: Map<String, List<String>> = emptyMap(),
    val positions: Map<String, Long> = emptyMap(),
    val last: String = "",
) {
    fun toJson() = JSONObject().put("favorites", JSONArray(favorites)).put("last", last)
        .put("comments", JSONObject(comments.mapValues { JSONArray(it.value) })).put("positions", JSONObject(positions)).toString()

    companion object {
        private fun JSONArray?.strings() = List(this?.length() ?: 0) { this!!.getString(it) }
        fun from(j: JSONObject): UserData {
            val c = j.optJSONObject("comments") ?: JSONObject()
            val p = j.optJSONObject("positions") ?: JSONObject()
            return UserData(j.optJSONArray("favorites").strings(), c.keys().asSequence().associateWith { c.getJSONArray(it).strings() },
                p.keys().asSequence().associateWith { p.getLong(it) }, j.optString("last"))
        }
    }
}

/** 评论页签的一组：一个视频路径和它的评论。 */
class CommentGroup(val path: String, val comments: List<String>)

/** NAS 的媒体接口（/media/…）：视频列表、视频流、视频信息、用户数据、重命名与删除。 */
class MediaFeedRepo {
    private fun url(ctx: Context, op: String, vararg q: Pair<String, String>): String =
        (Prefs.nasBase(Prefs.serverUrl(ctx)) + "/media/" + op).toHttpUrl().newBuilder()
            .apply { q.forEach { addQueryParameter(it.first, it.second) } }.build().toString()

    /** body 非 null 时 POST；出错或非 2xx 时抛异常。 */
    private suspend fun call(url: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val r = Request.Builder().url(url).apply { if (body != null) post(body.toRequestBody("application/json; charset=utf-8".toMediaType())) }.build()
        App.okHttp.newCall(r).execute().use { if (!it.isSuccessful) throw IOException("HTTP ${it.code} ${it.body?.string()}"); it.body!!.string() }
    }

    fun videoUrl(ctx: Context, path: String) = url(ctx, "file", "path" to path)

    suspend fun list(ctx: Context): List<MediaEntry> = JSONArray(call(url(ctx, "list"))).let { a -> List(a.length()) { MediaEntry.of(a.getString(it)) } }

    /** 取不到时为 null。 */
    suspend fun fetchVideoMeta(context: Context, relativePath: String, metaKey: String): VideoMeta? = try {
        JSONObject(call(url(context, "meta", "path" to relativePath, "key" to metaKey))).run { VideoMeta(getLong("size"), getLong("time"), optLong("pos")) }
    } catch (e: Exception) { null }

    suspend fun loadUserData(ctx: Context, key: String): UserData = UserData.from(JSONObject(call(url(ctx, "user", "key" to key))))

    suspend fun uploadUserData(context: Context, data: UserData, key: String) { call(url(context, "user", "key" to key), data.toJson()) }

    /** 同一文件夹内改名，返回新的相对路径。 */
    suspend fun rename(ctx: Context, path: String, name: String): String = call(url(ctx, "rename", "path" to path, "name" to name), "")

    suspend fun delete(ctx: Context, path: String) { call(url(ctx, "delete", "path" to path), "") }
}
