/*
 * Adapts an item-based span function to the index-based lambda that lazy grids take, looking up
 * items[index].
 */
package com.example.photovault.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FolderItemSpan(
    val onlyGridItemSpan: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ) = onlyGridItemSpan(scope, items[index])
}
