/*
 * Serializable record of one shared item: name, type, size, and a path that may be omitted.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class ShareItemMeta(
    val name: String,
    val type: String,
    val size: Long,
    val path: String = "",
)
