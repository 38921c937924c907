/*
 * Captures a MediaEntry, a CoroutineScope, a MediaFeedRepo, a Context and four MutableState
 * holders. On each invoke it forwards all eight to MediaFeedActions.toggleFavorite in field order
 * and returns the result unchanged. The entry is fixed for each instance.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedToggleFavorite(
    mediaEntry: MediaEntry,
    mutableState: MutableState<*>,
    coroutineScope: CoroutineScope,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mediaFeedRepo: MediaFeedRepo,
    context: Context,
    mutableState4: MutableState<*>
) : Function0<Any?> {
    @JvmField val `f$0`: MediaEntry = mediaEntry
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: CoroutineScope = coroutineScope
    @JvmField val `f$3`: MutableState<*> = mutableState2
    @JvmField val `f$4`: MutableState<*> = mutableState3
    @JvmField val `f$5`: MediaFeedRepo = mediaFeedRepo
    @JvmField val `f$6`: Context = context
    /**
     * The last MutableState follows the Context, so the four holders are split three before it and
     * one after.
     */
    @JvmField val `f$7`: MutableState<*> = mutableState4

    override fun invoke(): Any? {
        return MediaFeedActions.toggleFavorite(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`)
    }
}
