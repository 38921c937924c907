/*
 * Captures nine MutableState holders, one MutableLongState, a MediaFeedRepo, a Context and a
 * CoroutineScope. Each time it is invoked, it forwards all thirteen to
 * MediaFeedActions.sendComment in field order and returns that call's result as is. It has no int
 * state, and the repository sits at f$1, ahead of the Context and the scope.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedSendComment(
    mutableState: MutableState<*>,
    mediaFeedRepo: MediaFeedRepo,
    context: Context,
    coroutineScope: CoroutineScope,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableLongState: MutableLongState,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>,
    mutableState8: MutableState<*>,
    mutableState9: MutableState<*>
) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: MediaFeedRepo = mediaFeedRepo
    @JvmField val `f$2`: Context = context
    @JvmField val `f$3`: CoroutineScope = coroutineScope
    @JvmField val `f$4`: MutableState<*> = mutableState2
    @JvmField val `f$5`: MutableState<*> = mutableState3
    /**
     * The single long state is at f$6, after two MutableState holders. The last six fields are all
     * MutableState and look the same to the type checker, so only their order identifies them.
     */
    @JvmField val `f$6`: MutableLongState = mutableLongState
    @JvmField val `f$7`: MutableState<*> = mutableState4
    @JvmField val `f$8`: MutableState<*> = mutableState5
    @JvmField val `f$9`: MutableState<*> = mutableState6
    @JvmField val `f$10`: MutableState<*> = mutableState7
    @JvmField val `f$11`: MutableState<*> = mutableState8
    @JvmField val `f$12`: MutableState<*> = mutableState9

    override fun invoke(): Any? {
        return MediaFeedActions.sendComment(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`)
    }
}
