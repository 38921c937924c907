/*
 * Runs an in-process NanoHTTPD server on a fixed port that serves demo NAS content from a folder
 * under filesDir. Each request goes to the media handler first and falls back to the page handler
 * when that returns null. start binds to every interface only when the active network has a
 * non-loopback IPv4 address. refreshHost then picks the address that baseUrl and isDemoUrl use.
 * start and stop are synchronized and keep isRunning in step with the held server.
 */
package com.rennono.nasagant.wkdemo

import android.content.Context
import android.net.ConnectivityManager
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.Inet4Address
import java.net.URI

/** 本地demo：应用内置的 NAS 演示服务器（NanoHTTPD），数据放在 filesDir/wkdemo。 */
object WkDemoServer {
    const val PORT = 18721
    @Volatile var isRunning = false
        private set
    /** 当前监听的主机地址（回环或局域网地址）。 */
    @Volatile var host = "127.0.0.1"
    private var server: NanoHTTPD? = null

    fun baseUrl(): String = "http://$host:$PORT"

    fun rootDir(ctx: Context): File = File(ctx.filesDir, "wkdemo").apply { mkdirs() }

    /** 地址指向本机 demo 端口即为本地demo。 */
    fun isDemoUrl(url: String): Boolean = try {
        // A bare host:port gets a scheme prepended so URI can parse the port; any parse failure
        // yields false.
        val u = URI(if (url.contains("://")) url else "http://$url")
        u.port == PORT && (u.host == "127.0.0.1" || u.host == "localhost" || u.host == host)
    } catch (_: Exception) { false }

    @Synchronized fun start(ctx: Context): Boolean {
        if (isRunning) return true
        val root = rootDir(ctx)
        // 有局域网地址时监听全部地址（局域网与回环都可访问），否则只监听回环
        val s = object : NanoHTTPD(if (lanAddress(ctx) == null) "127.0.0.1" else "0.0.0.0", PORT) {
            override fun serve(session: IHTTPSession): Response =
                WkDemoMedia.serve(root, session) ?: WkDemoPages.serve(root, session)
        }
        return try {
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            server = s; isRunning = true; refreshHost(ctx); true
        } catch (_: Exception) { false }
    }

    /** 按当前网络更新 [host]：监听全部地址时取局域网地址，否则回环。 */
    fun refreshHost(ctx: Context) {
        host = (if (server?.hostname == "0.0.0.0") lanAddress(ctx) else null) ?: "127.0.0.1"
    }

    private fun lanAddress(ctx: Context): String? = try {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        cm.getLinkProperties(cm.activeNetwork)?.linkAddresses?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    } catch (_: Exception) { null }

    @Synchronized fun stop() {
        server?.stop(); server = null; isRunning = false
    }
}
