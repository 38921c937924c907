package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function1

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on, with the given Uri, when invoked. */
class `MediaFeedScreenKt$$ExternalSyntheticLambda59`(
    context: Context,
    mutableState: MutableState<*>,
    mutableState2: MutableState<*>,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableState5: MutableState<*>
) : Function1<Any?, Any?> {
    @JvmField val `f$0`: Context = context
    @JvmField val `f$1`: MutableState<*> = mutableState
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: MutableState<*> = mutableState3
    @JvmField val `f$4`: MutableState<*> = mutableState4
    @JvmField val `f$5`: MutableState<*> = mutableState5

    /**
     * The input is cast to Uri?. Null passes through, but any other non-Uri value throws
     * ClassCastException before the target runs. The Uri is passed after the six captured values.
     */
    override fun invoke(uri: Any?): Any? {
        return MediaFeedScreenKt.`$r8$lambda$Z2Nuh_62Bir0l9iJzU_BlEUcD4g`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, uri as Uri?)
    }
}
