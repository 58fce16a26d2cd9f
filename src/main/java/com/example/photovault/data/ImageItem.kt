package com.example.photovault.data

/** A decrypted image entry to show in the gallery. */
data class ImageItem(
    val id: String,
    val name: String,
    val type: String,
    val size: Long,
    val hasThumb: Boolean,
    val createdAt: String,
    val lastModified: Long,
)
