/*
 * Holds one share's listing data as a kotlinx-serializable record; when decoding, only id,
 * encOwnerMeta and createdAt must be present.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, so expiresAt and lastViewedAt stay null and the counts
 * stay zero.
 */
@Serializable
data class ShareSummary(
    val id: String,
    val encOwnerMeta: String,
    val hasPassword: Boolean = false,
    val itemCount: Int = 0,
    val size: Long = 0,
    val createdAt: String,
    val expiresAt: String? = null,
    val expired: Boolean = false,
    val viewCount: Int = 0,
    val lastViewedAt: String? = null,
    val failedAttempts: Int = 0,
)
