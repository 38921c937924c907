package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.wkdemo.WkDemoPages
import com.rennono.nasagant.wkdemo.WkDemoServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/** NAS 页面地址与自动登录。 */
object AutoLogin {
    /** 地址补全后是合法的 http(s) URL 即为已设置。 */
    fun isServerConfigured(base: String): Boolean = Prefs.nasBase(base).toHttpUrlOrNull() != null

    /**
     * NAS 上 [path] 的页面地址（未设置为 null）。[login] 时先以设置 nasUser/nasPass（本地demo 用其自带账号）
     * 向 NAS 的 POST /login 取 token 附在 URL 上；登录不成则不带 token，由页面自己要求登录。
     */
    suspend fun resolve(ctx: Context, path: String, login: Boolean): String? = withContext(Dispatchers.IO) {
        val base = Prefs.nasBase(Prefs.serverUrl(ctx))
        if (!isServerConfigured(base)) return@withContext null
        val url = base + path
        if (!login) return@withContext url
        val demo = WkDemoServer.isDemoUrl(base)
        val form = FormBody.Builder()
            .add("user", if (demo) WkDemoPages.USER else Prefs.get(ctx, "nasUser", ""))
            .add("pass", if (demo) WkDemoPages.password(WkDemoServer.rootDir(ctx)) else Prefs.get(ctx, "nasPass", ""))
            .build()
        val token = try {
            App.okHttp.newCall(Request.Builder().url("$base/login").post(form).build()).execute().use {
                if (it.isSuccessful) JSONObject(it.body!!.string()).getString("token") else null
            }
        } catch (_: Exception) { null }
        if (token == null) url else url + (if ('?' in path) "&" else "?") + "token=" + token
    }

    /** 检测 NAS 地址能否访问：返回其 HTTP 状态码，连不上为 null。 */
    suspend fun check(base: String): Int? = withContext(Dispatchers.IO) {
        try {
            App.okHttp.newCall(Request.Builder().url(Prefs.nasBase(base) + "/").build()).execute().use { it.code }
        } catch (_: Exception) { null }
    }
}
