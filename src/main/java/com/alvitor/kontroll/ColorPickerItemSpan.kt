/*
 * Adapts a per-lesson span lambda to the (scope, index) callback a lazy grid uses for spans. The
 * grid's span scope is passed through unchanged, so the lambda can read it while it decides the
 * span.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ColorPickerItemSpan(
    private val span: LazyGridItemSpanScope.(ColorLesson) -> GridItemSpan,
    private val items: List<ColorLesson>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val scope = lazyGridItemSpanScope
        val it = index
        return span.invoke(scope, items[it])
    }
}
