/*
 * Bridges player events into Compose state. The playing flag is copied into shared state, and when
 * playback ends, either the shared pager scrolls one page ahead or the current video restarts from
 * zero.
 */
package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.rennono.nasagant.net.MediaEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MediaFeedPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val feedVideos: MutableState<List<MediaEntry>>,
    private val autoNext: MutableState<Boolean>,
    private val pagerRef: MutableState<PagerState?>,
) : Player.Listener {
    override fun onIsPlayingChanged(playingNow: Boolean) {
        isPlaying.value = playingNow
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            val size = feedVideos.value.size
            // Advancing needs autoNext turned on and at least two feed videos; otherwise the
            // current video loops.
            if (autoNext.value && size > 1) {
                // The scroll is a suspending call, so it runs in the given scope; a null pager
                // skips it.
                scope.launch {
                    pagerRef.value
                        ?.let { it.animateScrollToPage(it.currentPage + 1) }
                }
            } else {
                player.seekTo(0L)
                player.play()
            }
        }
    }
}
