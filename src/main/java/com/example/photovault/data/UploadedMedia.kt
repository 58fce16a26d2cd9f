package com.example.photovault.data

/** Maps one uploaded media row to the server image it produced. */
data class UploadedMedia(
    val userId: Int,
    val mediaStoreId: Long,
    val imageId: String,
    val uploadedAt: Long,
)
