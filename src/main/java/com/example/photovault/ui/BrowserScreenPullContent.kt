/*
 * Renders a folder's contents as an adaptive lazy grid: an optional error row, an optional
 * description, folder tiles, image tiles and an empty message. The view and error come from
 * caller-owned MutableState holders, so reading them during composition makes the grid recompose
 * when they change. Taps leave through the folder-id and image-id callbacks.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.photovault.AppGraph
import com.example.photovault.data.FolderView

/**
 * Must be invoked inside a BoxScope, for example as with(content) { invoke() }, because invoke is
 * a BoxScope extension.
 */
internal class BrowserScreenPullContent(
    // Opens a folder
    private val onOpenFolder: (Long) -> Unit,
    private val graph: AppGraph,
    // Opens an image
    private val onOpenImage: (String) -> Unit,
    private val viewState: MutableState<FolderView?>,
    private val errorState: MutableState<String?>
) {
    @Composable
    operator fun BoxScope.invoke() {
        // Read once so every section uses the same FolderView; while it is null, only the error
        // row can appear.
        val view = viewState.value

        // The content area
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 104.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The error spans the whole row and sits first, so it shows even before a view has
            // loaded.
            errorState.value?.let { msg -> item(span = { GridItemSpan(maxLineSpan) }) { with(BrowserErrorText(msg)) { invoke() } } }
            if (view != null) {
                // A blank or whitespace-only description adds no row.
                if (view.description.isNotBlank()) item(span = {
                    GridItemSpan(
                        maxLineSpan
                    )
                }) {
                    with(BrowserFolderDescription(view)) { invoke() }
                }
                // Keys carry a prefix that tells folders and images apart.
                items(
                    view.folders,
                    key = { "f" + it.id }
                ) { folder ->
                    FolderTile(
                        folder = folder,
                        onClick = { onOpenFolder(folder.id) }
                    )
                }
                // Each cell gets the full image list plus its index rather than the single image;
                // the "i" key keeps a cell's state tied to its image across reorders.
                itemsIndexed(
                    view.images,
                    key = { _, it -> "i" + it.id }) { index, _ ->
                    with(ImageGridItem(view.images, graph, onOpenImage)) { invoke(index) }
                }
                // Shown only when both lists are empty; a description alone still counts as empty.
                if (view.folders.isEmpty() && view.images.isEmpty()) item(span = {
                    GridItemSpan(
                        maxLineSpan
                    )
                }) { EmptyBrowserMessage() }
            }
        }
    }
}
