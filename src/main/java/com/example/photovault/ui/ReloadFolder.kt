package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.AppGraph
import com.example.photovault.data.FolderView

/** The browser's folder load in state-holder form; a failure keeps the view already shown. */
internal suspend fun reload(
    graph: AppGraph,
    folderId: Long,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    view: MutableState<FolderView?>,
) {
    loading.value = true
    error.value = null
    try {
        view.value = graph.folders.load(folderId)
    } catch (e: Exception) {
        error.value = errorMessage(e)
    } finally {
        loading.value = false
    }
}
