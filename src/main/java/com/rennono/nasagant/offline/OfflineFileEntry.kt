package com.rennono.nasagant.offline

/** 离线文件：uri 为本地文件地址。 */
data class OfflineFileEntry(val uri: String, val name: String, val mime: String, val time: Long, val size: Long)
