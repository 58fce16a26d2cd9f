/*
 * Draws the top bar's action icons. The share button only sets sharingState to true, and the
 * shares and settings buttons call their given callbacks. The share button depends on viewState,
 * which this class reads but never writes.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.photovault.data.FolderView

/** Top bar action icons: share (when there is content), shared folders, settings. */
private class BrowserTopBarActions(
    private val onShares: () -> Unit,
    private val onSettings: () -> Unit,
    private val viewState: MutableState<FolderView?>,
    private val sharingState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Share appears only when a view is loaded and it holds at least one image or folder; a
        // null view or an empty folder hides it.
        viewState.value?.takeIf { !(it.images.isEmpty() && it.folders.isEmpty()) }
            ?.let {
                IconButton(
                    onClick = { sharingState.value = true },
                    content = { Icon(Icons.Filled.Share, contentDescription = "Share") },
                )
            }
        IconButton(onClick = onShares, content = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Shares") })
        IconButton(onClick = onSettings, content = { Icon(Icons.Filled.Settings, contentDescription = "Settings") })
    }
}
