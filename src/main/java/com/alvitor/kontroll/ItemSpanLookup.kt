/*
 * Adapts a per-item span function to the grid's scope-and-index form by looking up the item at
 * that index in items.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return this.span(scope, this.items[index])
    }
}
