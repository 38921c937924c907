package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on, with the given Uri, when invoked. */
class MediaFeedSetAvatar(
    context: Context,
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>
) : Function1<Uri?, Any?> {
    @JvmField val `f$0`: Context = context
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4
    @JvmField val `f$5`: MutableState<*> = mutableState5

    /**
     * The Uri, null when nothing was picked, is passed after the six captured values.
     */
    override fun invoke(uri: Uri?): Any? {
        return MediaFeedActions.setAvatar(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, uri)
    }
}
