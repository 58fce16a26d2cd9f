package com.example.photovault.ui

import androidx.compose.runtime.MutableState

import com.example.photovault.AppGraph
import com.example.photovault.data.FolderView

/** Coroutine body that (re)loads the contents of the folder [folderId]. */
private suspend fun reloadBrowser(
    graph: AppGraph,
    folderId: Long,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    viewState: MutableState<FolderView?>,
) {
    // Delegates entirely to reload, passing the three states through so loading, error and result
    // reach the UI.
    reload(graph, folderId, loadingState, errorState, viewState)
}
