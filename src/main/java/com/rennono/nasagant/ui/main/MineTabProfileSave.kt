/*
 * Saves an edited nickname and avatar through ProfileSync on the IO dispatcher, then reloads both
 * from ProfileSync into the given Compose state and closes the edit dialog.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.ProfileSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 我的：保存个人资料。
 *
 * 在 IO 线程保存本地资料，然后刷新昵称与头像并关闭编辑框。
 */
internal suspend fun mineTabProfileSave(
    context: Context,
    newNickname: String?,
    newAvatar: Bitmap?,
    nickname: MutableState<String?>,
    avatar: MutableState<Bitmap?>,
    showProfileEdit: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        ProfileSync.saveLocalProfile(context, newNickname, newAvatar)
    }
    nickname.value = ProfileSync.cachedNickname(context)
    avatar.value = ProfileSync.memoryAvatar(context)
    // Reached only if the save returns without throwing; an exception leaves the dialog open.
    showProfileEdit.value = false
}
