/*
 * Maps a list index to the content type that the wrapped function gives for the item at that
 * index.
 */
package com.rennono.nasagant.ui.mediafeed

internal class FavoritesItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
