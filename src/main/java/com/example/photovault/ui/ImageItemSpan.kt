/*
 * Turns an index-based span request into a call on the item at that index in items.
 */
package com.example.photovault.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ImageItemSpan(
    val onlyGridItemSpan: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ) = onlyGridItemSpan(scope, items[index])
}
