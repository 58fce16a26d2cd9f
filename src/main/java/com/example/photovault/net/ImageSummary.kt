/*
 * Serializable image record; hasThumb becomes false when the field is absent from decoded input.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class ImageSummary(
    val id: String,
    val encMeta: String,
    val size: Long,
    val hasThumb: Boolean = false,
    val createdAt: String
)
