/*
 * Wires one ShareCard's callbacks to shared screen state. An expiry change clears the old message
 * and error, calls the server, sets a message and reloads the list into links and quota. A delete
 * only marks the link in deleting.
 */
package com.example.photovault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.photovault.AppGraph
import com.example.photovault.data.ShareLink
import com.example.photovault.net.ShareQuota
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One link's row: its card, whose expiry change reloads the list and whose delete asks first
 * through [deleting].
 */
@Composable
internal fun SharesItem(
    link: ShareLink,
    scope: CoroutineScope,
    graph: AppGraph,
    error: MutableState<String?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    links: MutableState<List<ShareLink>?>,
    quota: MutableState<ShareQuota?>,
    deleting: MutableState<ShareLink?>,
) {
    ShareCard(
        link = link,
        onExpiry = { days ->
            error.value = null
            message.value = null
            scope.launch {
                try {
                    graph.shares.setExpiry(link.summary.id, days)
                    // The message is set before the reload, so it stays even if the reload fails.
                    message.value = "Expiry changed"
                    // reloadShares catches its own failures into error, so a failed reload shows
                    // next to "Expiry changed".
                    reloadShares(graph, loading, links, quota, error)
                } catch (e: Exception) {
                    // Only a failed setExpiry lands here; the list is then left unreloaded.
                    error.value = errorMessage(e)
                }
            }
        },
        onDelete = { deleting.value = link },
    )
}
