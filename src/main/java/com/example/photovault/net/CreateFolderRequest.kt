/*
 * kotlinx-serializable payload that pairs a Long parentId with an encMeta string.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class CreateFolderRequest(val parentId: Long, val encMeta: String)
