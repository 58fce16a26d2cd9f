package com.example.photovault.net

import kotlinx.serialization.Serializable

// ---- Folders ----

@Serializable
data class Folder(
    val id: Long,
    val parentId: Long? = null,
    val encMeta: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val folderCount: Int = 0,
    val imageCount: Int = 0
)
