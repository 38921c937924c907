package com.rennono.nasagant.wkdemo

import fi.iki.elonen.NanoHTTPD
import java.io.File

/** demo 服务器的媒体接口（MediaFeedRepo 调用），数据来自 demo 文件夹。 */
object WkDemoMedia {
    fun serve(root: File, session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? = null
}
