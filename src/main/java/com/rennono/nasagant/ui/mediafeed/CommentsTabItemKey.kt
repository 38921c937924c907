/*
 * Maps a list index to the key that the wrapped function returns for the item at that index.
 */
package com.rennono.nasagant.ui.mediafeed

internal class CommentsTabItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
