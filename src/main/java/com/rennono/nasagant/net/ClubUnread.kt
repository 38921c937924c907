package com.rennono.nasagant.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 沙龙未读数：本机唯一码在门户上的未读帖数，界面所在 Activity 存活期间每分钟取一次。 */
object ClubUnread {
    var count by mutableIntStateOf(0)
    private var job: Job? = null
    private var ownerId = 0

    /** 同一 Activity 重复调用时不再另起轮询；换了 Activity 则改由新的轮询。 */
    fun start(ctx: Context) {
        val owner = ctx as? LifecycleOwner ?: return
        if (System.identityHashCode(owner) == ownerId && job?.isActive == true) return
        job?.cancel()
        ownerId = System.identityHashCode(owner)
        job = owner.lifecycleScope.launch {
            while (true) {
                runCatching {
                    withContext(Dispatchers.IO) {
                        JSONObject(portal(ctx, "/club/unread?user=" + UniqueCode.ensureCode(ctx))).getInt("unread")
                    }
                }.onSuccess { count = it }
                delay(60_000)
            }
        }
    }
}
