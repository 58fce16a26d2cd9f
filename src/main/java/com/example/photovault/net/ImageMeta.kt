/*
 * Serializable image name, type and size; a missing lastModified decodes as 0.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class ImageMeta(
    val name: String,
    val type: String,
    val size: Long,
    val lastModified: Long = 0
)
