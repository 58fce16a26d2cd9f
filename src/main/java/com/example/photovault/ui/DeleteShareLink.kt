package com.example.photovault.ui

import com.example.photovault.AppGraph
import com.example.photovault.data.ShareLink

// Deletes the share link and returns a confirmation message for the user.
private suspend fun deleteShareLink(
    graph: AppGraph,
    link: ShareLink,
): String {
    // If the delete throws, no confirmation message is produced.
    graph.shares.delete(link.summary.id)
    return "Deleted ${link.title}."
}
