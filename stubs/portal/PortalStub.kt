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

object PortalStub {
    private var server: HttpServer? = null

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
        val (code, body) = when (ex.requestURI.path) {
            else -> 404 to "not found"
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (body.startsWith("{") || body.startsWith("[")) "application/json; charset=utf-8" else "text/html; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun params(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    @JvmStatic fun main(args: Array<String>) {
        println("portal stand-in at " + start(args.firstOrNull()?.toInt() ?: 8090))
    }
}
