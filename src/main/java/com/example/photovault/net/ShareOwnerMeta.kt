/*
 * Serializable share record holding a title together with linkSecret and contentKey.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class ShareOwnerMeta(
    val title: String,
    val linkSecret: String,
    val contentKey: String,
)
