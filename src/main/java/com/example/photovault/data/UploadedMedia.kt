package com.example.photovault.data

import androidx.room.Entity

/** Maps one uploaded media row to the server image it produced. */
@Entity(tableName = "uploaded_media", primaryKeys = ["userId", "mediaStoreId"])
data class UploadedMedia(
    val userId: Int,
    val mediaStoreId: Long,
    val imageId: String,
    val uploadedAt: Long,
)
