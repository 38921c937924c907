/*
 * Packs one Context, one MutableIntState, one MutableLongState and ten star-projected MutableState
 * holders into a Function0, so the screen can pass a single object wherever a no-argument callback
 * is expected. The constructor only stores each argument in a field of the same type. invoke
 * forwards all thirteen fields, in field order, to MediaFeedActions.back and returns that call's
 * result unchanged. The holders themselves are passed, not their current values.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedBack(
    mutableState: MutableState<*>,
    context: Context,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>,
    mutableState8: MutableState<*>,
    mutableState9: MutableState<*>,
    mutableIntState: MutableIntState,
    mutableState10: MutableState<*>,
    mutableLongState: MutableLongState
) : Function0<Any?> {
    @JvmField val `f$0`: MutableState<*> = mutableState
    @JvmField val `f$1`: Context = context
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4
    @JvmField val `f$5`: MutableState<*> = mutableState5
    @JvmField val `f$6`: MutableState<*> = mutableState6
    @JvmField val `f$7`: MutableState<*> = mutableState7
    @JvmField val `f$8`: MutableState<*> = mutableState8
    @JvmField val `f$9`: MutableState<*> = mutableState9
    @JvmField val `f$10`: MutableIntState = mutableIntState
    /**
     * Parameter and field numbering drift apart here: mutableState10 lands in f$11, the twelfth
     * argument of back, because the Context and the int state take f$1 and f$10.
     */
    @JvmField val `f$11`: MutableState<*> = mutableState10
    @JvmField val `f$12`: MutableLongState = mutableLongState

    override fun invoke(): Any? {
        return MediaFeedActions.back(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`)
    }
}
