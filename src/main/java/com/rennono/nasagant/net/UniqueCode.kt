package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.data.Prefs
import java.util.UUID

/** 本机唯一码：首次使用时生成并保存，用于门户识别这台设备。 */
object UniqueCode {
    fun currentCode(ctx: Context): String = Prefs.get(ctx, "uniqueCode", "")

    fun ensureCode(ctx: Context): String = currentCode(ctx).ifEmpty {
        UUID.randomUUID().toString().replace("-", "").take(12).also { Prefs.set(ctx, "uniqueCode", it) }
    }

    /** 已绑定账号：有账号标识。 */
    fun isBound(ctx: Context): Boolean = PushRepo.accountUid(ctx).isNotEmpty()
}
