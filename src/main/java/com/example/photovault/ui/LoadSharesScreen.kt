/*
 * Entry point for loading the shares screen; it passes the caller's state holders to reloadShares,
 * which fills them.
 */
package com.example.photovault.ui

import androidx.compose.runtime.MutableState

import com.example.photovault.AppGraph
import com.example.photovault.data.ShareLink
import com.example.photovault.net.ShareQuota

internal suspend fun loadSharesScreen(
    graph: AppGraph,
    loading: MutableState<Boolean>,
    links: MutableState<List<ShareLink>?>,
    quota: MutableState<ShareQuota?>,
    error: MutableState<String?>,
) {
    // Forwards all five arguments unchanged, so whatever reloadShares writes into loading, links,
    // quota and error is what the screen reads.
    reloadShares(graph, loading, links, quota, error)
}
