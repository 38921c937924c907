/*
 * Bundles the same kinds of values as the loading callback: twenty-five Compose state holders, a
 * CoroutineScope, a Context, a MediaFeedRepo and a SnapshotStateMap. On each invoke it forwards
 * all twenty-nine fields in order to MediaFeedActions.refresh and returns the result unchanged.
 * The constructor does nothing beyond storing its arguments, so building an instance has no effect
 * until invoke runs. Because every state holder is passed by reference, whatever refresh writes
 * into them is visible to anything else reading the same holders.
 */
package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.CoroutineScope

/** Holds the values captured by a lambda in MediaFeedScreen and passes them on when invoked. */
class MediaFeedRefresh(
    mutableState: MutableState<*>,
    coroutineScope: CoroutineScope,
    mutableState2: MutableState<*>,
    context: Context,
    mutableState3: MutableState<*>,
    mutableState4: MutableState<*>,
    mutableIntState: MutableIntState,
    mediaFeedRepo: MediaFeedRepo,
    mutableState5: MutableState<*>,
    mutableState6: MutableState<*>,
    mutableState7: MutableState<*>,
    mutableState8: MutableState<*>,
    mutableState9: MutableState<*>,
    mutableLongState: MutableLongState,
    mutableState10: MutableState<*>,
    mutableState11: MutableState<*>,
    mutableState12: MutableState<*>,
    mutableState13: MutableState<*>,
    mutableState14: MutableState<*>,
    mutableState15: MutableState<*>,
    mutableState16: MutableState<*>,
    mutableState17: MutableState<*>,
    mutableIntState2: MutableIntState,
    mutableIntState3: MutableIntState,
    mutableState18: MutableState<*>,
    mutableLongState2: MutableLongState,
    mutableLongState3: MutableLongState,
    mutableLongState4: MutableLongState,
    snapshotStateMap: SnapshotStateMap<*, *>
) : Function0<Any?> {
    /**
     * The field types are the same as in MediaFeedLoad, but here `f$0` is a
     * MutableState and `f$1` the CoroutineScope, the reverse of that class. It also forwards to a
     * different method, so the two classes are not interchangeable.
     */
    @JvmField val `f$0`: MutableState<*> = mutableState
    /**
     * Mixing up this argument order with MediaFeedLoad's fails to compile for the first two
     * positions, since a CoroutineScope is not a MutableState. It does not fail among the later
     * positions, where the types line up.
     */
    @JvmField val `f$1`: CoroutineScope = coroutineScope
    @JvmField val `f$2`: MutableState<*> = mutableState2
    @JvmField val `f$3`: Context = context
    @JvmField val `f$4`: MutableState<*> = mutableState3
    @JvmField val `f$5`: MutableState<*> = mutableState4
    @JvmField val `f$6`: MutableIntState = mutableIntState
    @JvmField val `f$7`: MediaFeedRepo = mediaFeedRepo
    @JvmField val `f$8`: MutableState<*> = mutableState5
    @JvmField val `f$9`: MutableState<*> = mutableState6
    @JvmField val `f$10`: MutableState<*> = mutableState7
    @JvmField val `f$11`: MutableState<*> = mutableState8
    @JvmField val `f$12`: MutableState<*> = mutableState9
    /**
     * f$13 is the first of four MutableLongState fields; the other three close the list at f$25 to
     * f$27, just before the map.
     */
    @JvmField val `f$13`: MutableLongState = mutableLongState
    @JvmField val `f$14`: MutableState<*> = mutableState10
    @JvmField val `f$15`: MutableState<*> = mutableState11
    @JvmField val `f$16`: MutableState<*> = mutableState12
    @JvmField val `f$17`: MutableState<*> = mutableState13
    @JvmField val `f$18`: MutableState<*> = mutableState14
    @JvmField val `f$19`: MutableState<*> = mutableState15
    @JvmField val `f$20`: MutableState<*> = mutableState16
    @JvmField val `f$21`: MutableState<*> = mutableState17
    /**
     * Two int states follow the seventeenth MutableState, adding to the one at f$6 for three in
     * total.
     */
    @JvmField val `f$22`: MutableIntState = mutableIntState2
    @JvmField val `f$23`: MutableIntState = mutableIntState3
    @JvmField val `f$24`: MutableState<*> = mutableState18
    @JvmField val `f$25`: MutableLongState = mutableLongState2
    @JvmField val `f$26`: MutableLongState = mutableLongState3
    @JvmField val `f$27`: MutableLongState = mutableLongState4
    @JvmField val `f$28`: SnapshotStateMap<*, *> = snapshotStateMap

    /**
     * Nothing is cached between calls: each invoke reads the same twenty-nine field references and
     * hands them to refresh again.
     */
    override fun invoke(): Any? {
        return MediaFeedActions.refresh(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`)
    }
}
