package com.rennono.nasagant.net

import android.content.Context
import android.os.Build
import com.rennono.nasagant.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** 门户的推送与设备接口（阻塞调用，在后台线程用）。 */
object PushRepo {
    /** 绑定账号后由门户返回的账号标识（未绑定为空）。 */
    fun accountUid(ctx: Context): String = Prefs.get(ctx, "accountUid", "")

    /**
     * 取本机与本账号的新消息（id 大于上次记下的），并以本机名登记到账号。
     * 本机已被从账号移除时，门户回 removed，本机即解除绑定。
     */
    fun poll(ctx: Context): List<CjEntry> {
        val o = JSONObject(portal(ctx, "/push/poll", "code" to UniqueCode.ensureCode(ctx), "uid" to accountUid(ctx),
            "name" to Build.MODEL, "after" to Prefs.get(ctx, "pushAfter", "0")))
        if (o.optBoolean("removed")) Prefs.set(ctx, "accountUid", "")
        val a = o.getJSONArray("messages")
        val msgs = (0 until a.length()).map { a.getJSONObject(it) }
        msgs.lastOrNull()?.let { Prefs.set(ctx, "pushAfter", it.getLong("id").toString()) }
        return msgs.map { CjEntry(it.getString("title"), it.getString("url"), it.getLong("time")) }
    }

    /** 本账号的设备：(唯一码, 名称)。 */
    fun devices(ctx: Context): List<Pair<String, String>> {
        val a = JSONArray(portal(ctx, "/push/devices", "uid" to accountUid(ctx)))
        return (0 until a.length()).map { a.getJSONObject(it).run { getString("code") to getString("name") } }
    }

    fun removeDevice(ctx: Context, code: String) { portal(ctx, "/push/device/remove", "uid" to accountUid(ctx), "code" to code) }

    /** 经门户把消息推给一台设备（唯一码）。 */
    fun send(ctx: Context, to: String, title: String, url: String) {
        portal(ctx, "/push/send", "uid" to accountUid(ctx), "to" to to, "title" to title, "url" to url)
    }
}
