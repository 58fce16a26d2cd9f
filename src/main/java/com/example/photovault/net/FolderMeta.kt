/*
 * Serializable folder name plus a description that may be absent when decoding.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class FolderMeta(
    val name: String,
    val description: String = ""
)
