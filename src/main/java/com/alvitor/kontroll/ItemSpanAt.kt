package com.alvitor.kontroll

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * `(scope, index) -> span(scope, items[index])`: lets the caller decide a
 * span as a function of the item itself.
 */
internal class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda runs with the grid's span scope as receiver, so it can read line-span values
     * while deciding from the item itself. An out-of-range index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
