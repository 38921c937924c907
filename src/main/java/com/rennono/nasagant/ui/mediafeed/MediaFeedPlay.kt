/*
 * Captures a MediaEntry, an ExoPlayer, a Context, a CoroutineScope, a MediaFeedRepo and eight
 * state holders, seven MutableState and one MutableIntState. Whenever it is invoked, it forwards
 * all thirteen to MediaFeedActions.play in field order and returns the result untouched. Only the
 * entry is a fixed value. The player, scope, repository and holders are references that play
 * receives as they are, so any change it makes to them outlives the call.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedPlay(
    mediaEntry: MediaEntry,
    exoPlayer: ExoPlayer,
    mutableState: MutableState<*>,
    context: Context,
    mutableState2: MutableState<*>,
    mutableIntState: MutableIntState,
    coroutineScope: CoroutineScope,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mediaFeedRepo: MediaFeedRepo,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>
) : Function0<Any?> {
    @JvmField val `f$0`: MediaEntry = mediaEntry
    /**
     * The player is received, not created here, so its lifetime is decided by whoever built this
     * object.
     */
    @JvmField val `f$1`: ExoPlayer = exoPlayer
    @JvmField val `f$2`: MutableState<*> = mutableState
    @JvmField val `f$3`: Context = context
    @JvmField val `f$4`: MutableState<*> = mutableState2
    @JvmField val `f$5`: MutableIntState = mutableIntState
    @JvmField val `f$6`: CoroutineScope = coroutineScope
    @JvmField val `f$7`: MutableState<*> = mutableState3
    @JvmField val `f$8`: MutableState<*> = mutableState4
    @JvmField val `f$9`: MediaFeedRepo = mediaFeedRepo
    @JvmField val `f$10`: MutableState<*> = mutableState5
    @JvmField val `f$11`: MutableState<*> = mutableState6
    @JvmField val `f$12`: MutableState<*> = mutableState7

    override fun invoke(): Any? {
        return MediaFeedActions.play(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`)
    }
}
