/*
 * Stores a String, then four MutableState, two MutableIntState, two MutableLongState and two more
 * MutableState holders, and finally a Context. Each time it is invoked, it forwards all twelve to
 * MediaFeedActions.pickCategory in that order. The String is fixed at construction, so each
 * instance stands for one value of text, while the state holders are shared references.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedPickCategory(
    text: String,
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableIntState: MutableIntState,
    mutableIntState2: MutableIntState,
    mutableLongState: MutableLongState,
    mutableLongState2: MutableLongState,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    context: Context
) : Function0<Any?> {
    @JvmField val `f$0`: String = text
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4
    @JvmField val `f$5`: MutableIntState = mutableIntState
    @JvmField val `f$6`: MutableIntState = mutableIntState2
    @JvmField val `f$7`: MutableLongState = mutableLongState
    @JvmField val `f$8`: MutableLongState = mutableLongState2
    @JvmField val `f$9`: MutableState<*> = mutableState5
    @JvmField val `f$10`: MutableState<*> = mutableState6
    /**
     * The Context is the last argument here; in the other classes of this package it is never
     * last, so argument order has to be checked against each target method.
     */
    @JvmField val `f$11`: Context = context

    override fun invoke(): Any? {
        return MediaFeedActions.pickCategory(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`)
    }
}
