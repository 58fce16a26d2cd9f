package com.example.photovault.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

import com.example.photovault.data.FolderView

/** Top bar title: the current folder name (or "My images" at the root), ellipsized and single-line. */
private class BrowserScreenTitle(
    private val viewState: MutableState<FolderView?>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = viewState.value?.name?.takeIf {
                viewState.value?.isRoot != true
            } ?: "My images",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
