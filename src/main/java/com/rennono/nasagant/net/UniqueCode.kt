package com.rennono.nasagant.net

import android.content.Context

object UniqueCode {
    fun currentCode(ctx: Context): String = ""
    suspend fun ensureCode(ctx: Context): String = ""
    /** 已绑定账号：有账号标识。 */
    fun isBound(ctx: Context): Boolean = PushRepo.accountUid(ctx).isNotEmpty()
}
