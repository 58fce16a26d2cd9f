package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.AppGraph
import com.example.photovault.data.ShareLink
import com.example.photovault.net.ShareQuota

/** The shares list's load in state-holder form; a failure keeps the links already shown. */
internal suspend fun reloadShares(
    graph: AppGraph,
    loading: MutableState<Boolean>,
    links: MutableState<List<ShareLink>?>,
    quota: MutableState<ShareQuota?>,
    error: MutableState<String?>,
) {
    loading.value = true
    try {
        val (list, current) = graph.shares.list()
        links.value = list
        quota.value = current
    } catch (e: Exception) {
        error.value = errorMessage(e)
    } finally {
        loading.value = false
    }
}
