/*
 * Looks up the share sources for a shared folder by passing its id to graph.shares.folderSources.
 */
package com.example.photovault.ui

import com.example.photovault.AppGraph
import com.example.photovault.data.FolderView
import com.example.photovault.data.ShareSource

internal suspend fun sharedFolderSources(
    graph: AppGraph,
    shared: FolderView,
): List<ShareSource> =
    graph.shares.folderSources(shared.id)
