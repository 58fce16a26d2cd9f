/*
 * Shows a fixed error message as padded text in the theme's error color, drawn as one cell of a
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

/** Inline error text, shown as an item inside the grid. */
internal class BrowserErrorText(
    private val message: String,
) {
    /**
     * The scope receiver means this can only be called from inside a grid item block.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Text(
            text = message,
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
