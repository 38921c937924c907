/*
 * Captures one MediaEntry and eight Compose state holders, seven MutableState and one
 * MutableIntState. On invoke it passes them, in constructor order, to
 * MediaFeedActions.openEditPanel and returns that call's result unchanged. The entry is fixed at
 * construction, so an instance always forwards the same entry.
 */
package com.rennono.nasagant.ui.mediafeed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedOpenEditPanel(
    mediaEntry: MediaEntry,
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableIntState: MutableIntState,
    mutableState7: MutableState<*>
) : Function0<Any?> {
    @JvmField val `f$0`: MediaEntry = mediaEntry
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4
    @JvmField val `f$5`: MutableState<*> = mutableState5
    @JvmField val `f$6`: MutableState<*> = mutableState6
    /**
     * The only int state sits at f$7, between the sixth and seventh MutableState arguments,
     * matching its slot in openEditPanel.
     */
    @JvmField val `f$7`: MutableIntState = mutableIntState
    @JvmField val `f$8`: MutableState<*> = mutableState7

    override fun invoke(): Any? {
        return MediaFeedActions.openEditPanel(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`)
    }
}
