/*
 * Shows one folder: its subfolders as tiles, then its images as thumbnail tiles. BrowserScreen
 * first shows the cached view of the folder, then reloads it when the screen opens, when folderId
 * changes and when the user pulls to refresh. The top bar opens the shares screen, the settings
 * screen and a share dialog for the current view. FolderTile and ImageTile draw the grid cells.
 * ImageTile shows a cached thumbnail at once, or else fetches one in the background.
 */
package com.example.photovault.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.photovault.AppGraph
import com.example.photovault.data.FolderItem
import com.example.photovault.data.FolderView
import com.example.photovault.data.ImageItem
import kotlinx.coroutines.launch

/**
 * Shows the current folder: its subfolders as tiles, then its images
 * as thumbnail tiles.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserScreen(
    graph: AppGraph,
    folderId: Long,
    onOpenFolder: (Long) -> Unit,
    onOpenImage: (String) -> Unit,
    onSettings: () -> Unit,
    onShares: () -> Unit,
    onBack: (() -> Unit)?,
) {
    // Seeded from the folder cache, so a folder seen before is drawn at once while reload runs; it
    // stays null when the cache has nothing.
    var view by remember(folderId) { mutableStateOf<FolderView?>(graph.folders.cached(folderId)) }
    // Keyed too, so the cancelled load of the previous folder cannot clear the new load's flag.
    var loading by remember(folderId) { mutableStateOf(false) }
    // Not keyed to folderId. Each reload clears it when it starts, and a failed load sets it
    // again.
    var loadError by remember { mutableStateOf<String?>(null) }
    // The dialog is drawn only while this is true and a view exists; dismissing the dialog sets it
    // back to false.
    var showShareDialog by remember { mutableStateOf(false) }
    // Pull to refresh calls a plain callback, so reload has to be launched in this
    // composition-bound scope.
    val scope = rememberCoroutineScope()

    // On success it replaces the view. On failure it keeps the old view and stores the message
    // instead. The finally block clears the refresh indicator on every exit path.
    suspend fun reload() {
        loading = true
        loadError = null
        try {
            view = graph.folders.load(folderId)
        } catch (e: Exception) {
            loadError = errorMessage(e)
        } finally {
            loading = false
        }
    }

    // Runs on first composition and again on each folderId change; the load for the previous
    // folder is cancelled.
    LaunchedEffect(folderId) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(view?.name ?: "My images") },
                navigationIcon = {
                    // The back button only exists when the caller provides a way back.
                    if (onBack != null) {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Up") }
                    }
                },
                actions = {
                    IconButton(onClick = onShares) { Icon(Icons.Default.Share, "Shared") }
                    IconButton(onClick = { showShareDialog = true }, enabled = view != null) {
                        Icon(Icons.Default.Link, "Share link")
                    }
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, "Settings") }
                },
            )
        },
    ) { padding ->
        view?.let { current ->
            if (showShareDialog) {
                // The root folder is labelled "My images" rather than by its own name.
                val label = if (current.isRoot) "My images" else current.name
                // Example summaries: 3 images and 1 subfolder give "The folder X: 3 images plus 1
                // subfolder with their images". 1 image and no subfolders give "The folder X: 1
                // image". The collect lambda captures the view that was current when the dialog
                // was drawn.
                ShareDialog(
                    graph = graph,
                    initialTitle = label,
                    summary =
                        "The folder $label: ${current.images.size} image${if (current.images.size == 1) "" else "s"}" +
                            if (current.folders.isNotEmpty()) {
                                " plus ${current.folders.size} subfolder" +
                                    "${if (current.folders.size == 1) "" else "s"} with their images"
                            } else {
                                ""
                            },
                    collect = { sharedFolderSources(graph, current) },
                    onDismiss = { showShareDialog = false },
                )
            }
        }
        // The indicator follows loading, so both the first load and a manual refresh show it.
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = { scope.launch { reload() } },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // A local copy lets the delegated var be smart-cast to non-null below.
            val current = view
            // With no view there is no grid: an error shows centred text, and otherwise only the
            // refresh indicator is visible while loading.
            if (current == null) {
                if (loadError != null) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(loadError!!, color = MaterialTheme.colorScheme.error)
                    }
                }
                // Returns from the box content only, so the grid is skipped.
                return@PullToRefreshBox
            }
            // The column count is the number of columns of at least 120dp that fit. For 400dp of
            // width: 16dp of padding leaves 384, and (384+8)/(120+8) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 120.dp),
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (current.folders.isNotEmpty()) {
                    // Spans a whole row, so the heading never sits beside a tile.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("Folders", style = MaterialTheme.typography.labelMedium)
                    }
                    // The prefixes keep folder and image keys apart when their ids match, because
                    // keys must be unique across the whole grid.
                    items(current.folders, key = { "f${it.id}" }) { folder ->
                        FolderTile(folder) { onOpenFolder(folder.id) }
                    }
                    // A full-width gap separates the last folder row from the images.
                    item(span = { GridItemSpan(maxLineSpan) }) { Spacer(Modifier.height(4.dp)) }
                }
                items(current.images, key = { "i${it.id}" }) { image ->
                    ImageTile(graph, image) { onOpenImage(image.id) }
                }
            }
        }
    }
}

/**
 * A clickable tile with a folder icon, the folder name on up to two lines, and a counts line.
 */
@Composable
internal fun FolderTile(folder: FolderItem, onClick: () -> Unit) {
    Column(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Default.Folder,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.2f),
            tint = Color(0xFFF6C445),
        )
        Text(
            folder.name,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // The folder count is left out when it is zero. For example, 2 folders and 1 image give "2
        // folders · 1 image", while an empty folder gives "0 images".
        Text(
            listOfNotNull(
                folder.folderCount.takeIf { it > 0 }?.let { "$it folder${if (it == 1) "" else "s"}" },
                "${folder.imageCount} image${if (folder.imageCount == 1) "" else "s"}",
            ).joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The tile stays square whether or not a thumbnail is available.
 */
@Composable
internal fun ImageTile(
    graph: AppGraph,
    image: ImageItem,
    onClick: () -> Unit,
) {
    val initial = graph.images.cachedThumb(image.id)
    // Keyed on image.id, so a tile reused for another image starts over. It fetches only when
    // nothing is cached and the image reports that it has a thumbnail.
    val bitmap by produceState(initial, image.id) {
        if (value == null && image.hasThumb) value = graph.images.thumb(image.id)
    }
    Box(
        modifier =
            Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Without a bitmap, either while the fetch runs or when there is no thumbnail, the tile
        // shows a generic icon and the image name.
        bitmap?.let {
            Image(
                it,
                contentDescription = image.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } ?: Column(modifier = Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Image, null, modifier = Modifier.size(36.dp))
            Text(
                image.name,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
    }
}
