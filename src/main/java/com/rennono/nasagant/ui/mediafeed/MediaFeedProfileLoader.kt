/*
 * Refreshes the profile through ProfileSync and then copies the cached nickname and the loaded
 * avatar into Compose state.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.ProfileSync

internal class MediaFeedProfileLoader(
    private val context: Context,
    private val nickname: MutableState<String>,
    private val avatarBitmap: MutableState<Bitmap?>
) {
    suspend fun load() {
        // This runs before the two reads below, which read cached values.
        ProfileSync.refresh(context)
        nickname.value = ProfileSync.cachedNickname(context)
        avatarBitmap.value = ProfileSync.loadAvatar(context)
    }
}
