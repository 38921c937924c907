/*
 * Turns a per-item span function into an index-based one for a lazy grid by looking up the item in
 * the captured list.
 */
package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FavoritesItemSpan(
    private val span: Function2<LazyGridItemSpanScope?, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope?, Int, GridItemSpan> {
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope?,
        index: Int,
    ): GridItemSpan {
        // An index outside items throws, and the scope is handed on unchanged.
        return span.invoke(lazyGridItemSpanScope, items[index])
    }
}
