/*
 * Serializable share record carrying only a title, without ShareOwnerMeta's linkSecret and
 * contentKey.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class SharePublicMeta(
    val title: String,
)
