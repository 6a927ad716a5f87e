/*
 * Adapts a span function that takes a drawing entry into the index-based form a lazy grid's span
 * callback uses, turning each index into its entry through items.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val span: Function2<LazyGridItemSpanScope, DrawingGalleryStore.DrawingEntry, GridItemSpan>,
    private val items: List<DrawingGalleryStore.DrawingEntry>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }
}
