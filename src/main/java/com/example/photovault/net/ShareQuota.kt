/*
 * Serializable pair of Long values, used and limit, which also serve as the serialized field
 * names.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class ShareQuota(
    val used: Long,
    val limit: Long,
)
