/*
 * Renders the shares screen as a scrolling column inside a box: a header bound to quota, message
 * and error, an optional empty-state hint, then one row per share link. Every piece of state is a
 * MutableState held by the caller, and the header and each row receive the same holders. So
 * changes a row makes to links, quota, messages or deleting redraw this list.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.photovault.AppGraph
import com.example.photovault.data.ShareLink
import com.example.photovault.net.ShareQuota
import kotlinx.coroutines.CoroutineScope

// Content of the pull-to-refresh box: quota header, then one row per share link.
@Composable
private fun BoxScope.SharesListContent(
    scope: CoroutineScope,
    graph: AppGraph,
    quota: MutableState<ShareQuota?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    links: MutableState<List<ShareLink>?>,
    loading: MutableState<Boolean>,
    deleting: MutableState<ShareLink?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is always the first item and is emitted even while links is still null.
        item {
            SharesHeader(
                quota = quota,
                message = message,
                error = error,
            )
        }

        // Read once so the empty check and the rows below use the same list.
        val allLinks = links.value
        // The empty state only shows once the list has loaded.
        if (allLinks != null && allLinks.isEmpty()) {
            item {
                Text(
                    text = "Photos you share will show their private links here.",
                    color = ThemeColors.TextSecondary,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }

        // A null list yields no rows. Keying by summary id keeps each row tied to its own link
        // when others are removed, so ids must be unique within the list.
        items(allLinks ?: emptyList(), key = { it.summary.id }) { link ->
            SharesItem(
                link = link,
                scope = scope,
                graph = graph,
                error = error,
                message = message,
                loading = loading,
                links = links,
                quota = quota,
                deleting = deleting,
            )
        }
    }
}
