/*
 * Bundles a Boolean, a CoroutineScope, a Context, a MediaFeedRepo, a SnapshotStateMap and
 * twenty-six Compose state holders. On invoke it passes all thirty-one, in field order, to
 * MediaFeedActions.renameOrDelete and returns the result unchanged. The Boolean is a plain value
 * copied in at construction, so an instance always carries the same flag. Every other argument is
 * a reference that renameOrDelete receives as is.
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
class MediaFeedRenameOrDelete(
    flag: Boolean,
    coroutineScope: CoroutineScope,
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
    mediaFeedRepo: MediaFeedRepo,
    snapshotStateMap: SnapshotStateMap<*, *>,
    mutableState10: MutableState<*>,
    mutableState11: MutableState<*>,
    mutableState12: MutableState<*>,
    mutableState13: MutableState<*>,
    mutableState14: MutableState<*>,
    mutableState15: MutableState<*>,
    mutableState16: MutableState<*>,
    mutableState17: MutableState<*>,
    mutableState18: MutableState<*>,
    mutableState19: MutableState<*>,
    mutableIntState2: MutableIntState,
    mutableIntState3: MutableIntState,
    mutableState20: MutableState<*>,
    mutableLongState: MutableLongState,
    mutableLongState2: MutableLongState,
    mutableLongState3: MutableLongState
) : Function0<Any?> {
    /**
     * f$0 is a final primitive, so a different flag value needs a new instance, while the state
     * holders can change underneath an existing one.
     */
    @JvmField val `f$0`: Boolean = flag
    @JvmField val `f$1`: CoroutineScope = coroutineScope
    @JvmField val `f$2`: MutableState<*> = mutableState
    @JvmField val `f$3`: Context = context
    @JvmField val `f$4`: MutableState<*> = mutableState2
    @JvmField val `f$5`: MutableState<*> = mutableState3
    @JvmField val `f$6`: MutableState<*> = mutableState4
    @JvmField val `f$7`: MutableState<*> = mutableState5
    @JvmField val `f$8`: MutableState<*> = mutableState6
    @JvmField val `f$9`: MutableState<*> = mutableState7
    @JvmField val `f$10`: MutableState<*> = mutableState8
    @JvmField val `f$11`: MutableState<*> = mutableState9
    @JvmField val `f$12`: MutableIntState = mutableIntState
    @JvmField val `f$13`: MediaFeedRepo = mediaFeedRepo
    /**
     * Unlike in the load and refresh classes, the SnapshotStateMap sits in the middle of the list
     * at f$14, right after the repository, so its position cannot be copied from those classes.
     */
    @JvmField val `f$14`: SnapshotStateMap<*, *> = snapshotStateMap
    @JvmField val `f$15`: MutableState<*> = mutableState10
    @JvmField val `f$16`: MutableState<*> = mutableState11
    @JvmField val `f$17`: MutableState<*> = mutableState12
    @JvmField val `f$18`: MutableState<*> = mutableState13
    @JvmField val `f$19`: MutableState<*> = mutableState14
    @JvmField val `f$20`: MutableState<*> = mutableState15
    @JvmField val `f$21`: MutableState<*> = mutableState16
    @JvmField val `f$22`: MutableState<*> = mutableState17
    @JvmField val `f$23`: MutableState<*> = mutableState18
    @JvmField val `f$24`: MutableState<*> = mutableState19
    @JvmField val `f$25`: MutableIntState = mutableIntState2
    @JvmField val `f$26`: MutableIntState = mutableIntState3
    @JvmField val `f$27`: MutableState<*> = mutableState20
    /**
     * Only three MutableLongState fields exist here, f$28 to f$30, and they close the list,
     * whereas the load and refresh classes carry four.
     */
    @JvmField val `f$28`: MutableLongState = mutableLongState
    @JvmField val `f$29`: MutableLongState = mutableLongState2
    @JvmField val `f$30`: MutableLongState = mutableLongState3

    /**
     * The thirty-one fields are forwarded in declaration order. Inserting a field anywhere shifts
     * every later position, and the change must be matched in the parameters of renameOrDelete.
     */
    override fun invoke(): Any? {
        return MediaFeedActions.renameOrDelete(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`)
    }
}
