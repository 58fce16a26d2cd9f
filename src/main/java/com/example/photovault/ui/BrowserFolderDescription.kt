/*
 * Shows the description of the given FolderView as padded body-medium text, drawn as one cell of a
 * lazy grid.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.photovault.data.FolderView

/** A folder's description, shown as a grid item. */
internal class BrowserFolderDescription(
    private val current: FolderView,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // The description comes from the FolderView captured at construction, so showing another
        // folder needs a new instance.
        Text(current.description, Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
