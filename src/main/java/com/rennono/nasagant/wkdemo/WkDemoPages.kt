package com.rennono.nasagant.wkdemo

import fi.iki.elonen.NanoHTTPD
import java.io.File

/** demo 服务器的 NAS 页面（/、/speedtest、/debug、/post、/downloads、/chat）与登录。 */
object WkDemoPages {
    fun serve(root: File, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found")
}
