package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.data.Prefs

object PushRepo {
    /** 绑定账号后由门户返回的账号标识（未绑定为空）。 */
    fun accountUid(ctx: Context): String = Prefs.get(ctx, "accountUid", "")
}
