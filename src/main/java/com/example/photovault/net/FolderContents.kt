/*
 * Bundles one folder with a path of folders, a folder list and image summaries for
 * kotlinx.serialization.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class FolderContents(
    val folder: Folder,
    val path: List<Folder>,
    val folders: List<Folder>,
    val images: List<ImageSummary>
)
