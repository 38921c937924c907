package com.rennono.nasagant.net

import android.content.Context
import android.graphics.Bitmap

object ProfileSync {
    fun saveLocalProfile(ctx: Context, nickname: String?, avatar: Bitmap?) {}
    fun cachedNickname(ctx: Context): String = ""
    fun memoryAvatar(ctx: Context): Bitmap? = null
    suspend fun refresh(ctx: Context) {}
    suspend fun loadAvatar(ctx: Context): Bitmap? = null
}

object SelfUpdate {
    fun downloadAndInstall(ctx: Context, onProgress: (Int) -> Unit): String = ""
}
