/*
 * Serializes a body whose single field, folder, holds one Folder.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class FolderResponse(
    val folder: Folder
)
