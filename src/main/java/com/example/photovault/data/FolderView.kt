package com.example.photovault.data

/** A decrypted view of one folder, ready for the UI. */
data class FolderView(
    val id: Long,
    val isRoot: Boolean,
    val name: String,
    val description: String,
    val path: List<FolderItem>,
    val folders: List<FolderItem>,
    val images: List<ImageItem>,
)
