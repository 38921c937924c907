package com.rennono.nasagant.net

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject

/** 请求门户 path（带 form 时以表单 POST），返回正文；非 2xx 时抛出以正文为消息的 IOException。 */
fun portal(ctx: Context, path: String, vararg form: Pair<String, String>): String {
    val req = Request.Builder().url(Prefs.portalBase(ctx) + path)
    if (form.isNotEmpty()) req.post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build())
    App.okHttp.newCall(req.build()).execute().use { r ->
        val body = r.body?.string().orEmpty()
        if (!r.isSuccessful) throw IOException(body.ifEmpty { "HTTP ${r.code}" })
        return body
    }
}

/** 把响应正文写入 [file]，长度已知时每读一块报告 (已写字节, 总长)。 */
fun ResponseBody.saveTo(file: File, onProgress: (Long, Long) -> Unit) {
    val total = contentLength()
    var done = 0L
    val buf = ByteArray(64 * 1024)
    byteStream().use { input ->
        file.outputStream().use { out ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                done += n
                if (total > 0) onProgress(done, total)
            }
        }
    }
}

/** 个人资料（昵称、头像）：存在本机（头像为 files/avatar.png），并按账号 uid（未绑定时按唯一码）同步到门户。 */
object ProfileSync {
    private fun file(ctx: Context) = File(ctx.filesDir, "avatar.png")
    private fun key(ctx: Context) = PushRepo.accountUid(ctx).ifEmpty { UniqueCode.ensureCode(ctx) }

    /** 保存到本机（null 表示不改），再把整份资料传到门户；门户不通时只留在本机。 */
    fun saveLocalProfile(ctx: Context, nickname: String?, avatar: Bitmap?) {
        if (nickname != null) Prefs.set(ctx, "nickname", nickname.trim())
        if (avatar != null) {
            val a = if (avatar.width > 256) Bitmap.createScaledBitmap(avatar, 256, 256 * avatar.height / avatar.width, true) else avatar
            file(ctx).outputStream().use { a.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val png = file(ctx).takeIf { it.exists() }?.readBytes()
        runCatching {
            portal(ctx, "/profile", "user" to key(ctx), "nickname" to cachedNickname(ctx),
                "avatar" to (png?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""))
        }
    }

    fun cachedNickname(ctx: Context): String = Prefs.get(ctx, "nickname", "")

    fun memoryAvatar(ctx: Context): Bitmap? = file(ctx).takeIf { it.exists() }?.inputStream()?.use { BitmapFactory.decodeStream(it) }

    /** 取回门户上的资料，门户有值的项覆盖本机。 */
    suspend fun refresh(ctx: Context) = withContext(Dispatchers.IO) {
        runCatching {
            val j = JSONObject(portal(ctx, "/profile?user=" + key(ctx)))
            j.optString("nickname").ifEmpty { null }?.let { Prefs.set(ctx, "nickname", it) }
            j.optString("avatar").ifEmpty { null }?.let { file(ctx).writeBytes(Base64.decode(it, Base64.DEFAULT)) }
        }
        Unit
    }

    suspend fun loadAvatar(ctx: Context): Bitmap? = withContext(Dispatchers.IO) { memoryAvatar(ctx) }
}

/** 自更新：门户上的版本比本机新时下载安装包（cache/update.apk）并交给系统安装器。 */
object SelfUpdate {
    /** 在后台线程调用；onProgress 收到 0..100；返回给用户看的结果。 */
    fun downloadAndInstall(ctx: Context, onProgress: (Int) -> Unit): String {
        val j = try { JSONObject(portal(ctx, "/update")) } catch (e: Exception) { return "检查更新失败" }
        val mine = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        if (j.getLong("versionCode") <= mine) return "已是最新版本"
        val f = File(ctx.cacheDir, "update.apk")
        try {
            App.okHttp.newCall(Request.Builder().url(Prefs.portalBase(ctx) + j.getString("url")).build()).execute().use { r ->
                if (!r.isSuccessful) return "下载失败"
                r.body!!.saveTo(f) { done, total -> onProgress((done * 99 / total).toInt()) }
            }
        } catch (e: IOException) {
            return "下载失败"
        }
        onProgress(100)
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return "已下载 ${j.optString("versionName")}，请完成安装"
    }
}
