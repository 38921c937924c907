/*
 * Maps a list index to the key the wrapped function returns for that item, and that key may be
 * null.
 */
package com.rennono.nasagant.ui.mediafeed

internal class FavoritesItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
