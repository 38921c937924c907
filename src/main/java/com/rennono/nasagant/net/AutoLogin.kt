package com.rennono.nasagant.net

import android.content.Context

object AutoLogin {
    fun isServerConfigured(base: String): Boolean = base.isNotBlank()
    suspend fun resolve(ctx: Context, path: String, login: Boolean): String? = null
}
