/*
 * Serializable wrapper whose single property, share, holds a ShareSummary under the field name
 * share.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class ShareResponse(
    val share: ShareSummary,
)
