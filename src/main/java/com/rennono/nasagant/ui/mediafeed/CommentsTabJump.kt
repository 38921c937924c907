/*
 * A no-argument action that finds the video whose path matches the comment group's path and jumps
 * to it through jumpToVideo. It hands over the captured category, video lists, user data, feed
 * version, index, tab, playback timing, fast-forward, scale state and the context.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.CommentGroup
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

internal class CommentsTabJump(
    private val group: CommentGroup,
    private val videos: MutableState<List<MediaEntry>>,
    private val currentCategory: MutableState<String>,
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
        val v = findVideo(videos, group.path)
        // When findVideo returns null, invoking the action has no effect.
        if (v != null) {
            jumpToVideo(currentCategory, videos, userData, feedVideos, feedVersion, currentIndex, currentTab, playTimeMs, lastPosSaveSec, holdFF, videoScale, context, v)
        }
    }
}
