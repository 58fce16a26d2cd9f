package com.example.photovault.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.photovault.AppGraph
import com.example.photovault.data.ImageItem

/** Grid cell for the image at [index]; its click callback is rebuilt only when the handler or item changes. */
internal class ImageGridItem(
    private val items: List<ImageItem>,
    private val graph: AppGraph,
    private val onOpenImage: (String) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // index must lie within items; an out-of-range index throws.
        val item = items[index]
        // Keyed on handler and item, so recomposition reuses one callback instance instead of
        // allocating a new one each time.
        val onClick = remember(onOpenImage, item) { OpenImageAction(onOpenImage, item) }
        ImageTile(graph = graph, image = item, onClick = onClick)
    }
}
