/*
 * A no-argument action bound to one captured video that jumps to it through jumpToVideo. It passes
 * along the category, video lists, user data, feed version, index, tab, playback timing,
 * fast-forward, scale state and the context.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

internal class FavoritesTabJump(
    private val v: MediaEntry,
    private val currentCategory: MutableState<String>,
    private val videos: MutableState<List<MediaEntry>>,
    private val userData: MutableState<UserData>,
    private val feedVideos: MutableState<List<MediaEntry>>,
    private val feedVersion: MutableIntState,
    private val currentIndex: MutableIntState,
    private val currentTab: MutableIntState,
    private val playTimeMs: MutableLongState,
    private val lastPosSaveSec: MutableLongState,
    private val holdFF: MutableState<Boolean>,
    private val videoScale: MutableState<Float>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        // The captured entry is passed as it is, with no path lookup in videos first.
        jumpToVideo(currentCategory, videos, userData, feedVideos, feedVersion, currentIndex, currentTab, playTimeMs, lastPosSaveSec, holdFF, videoScale, context, v)
    }
}
