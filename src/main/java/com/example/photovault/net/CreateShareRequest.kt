/*
 * kotlinx-serializable payload of five strings, a hasPassword flag and an expiresInDays value that
 * may be null.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class CreateShareRequest(
    val id: String,
    val encOwnerMeta: String,
    val encPublicMeta: String,
    val wrappedKey: String,
    val proofHash: String,
    val hasPassword: Boolean,
    val expiresInDays: Int?,
)
