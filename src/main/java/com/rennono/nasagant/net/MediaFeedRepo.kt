package com.rennono.nasagant.net

import android.content.Context

class MediaEntry(val path: String, val name: String)
class VideoMeta
class UserData
class CommentGroup(val path: String)

class MediaFeedRepo {
    suspend fun fetchVideoMeta(context: Context, relativePath: String, metaKey: String): VideoMeta? = null
    suspend fun uploadUserData(context: Context, data: UserData, key: String) {}
}
