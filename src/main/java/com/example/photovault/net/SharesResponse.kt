package com.example.photovault.net

import kotlinx.serialization.Serializable

/** Response body: the list of shares together with the share quota. */
@Serializable
data class SharesResponse(
    val shares: List<ShareSummary>,
    val quota: ShareQuota,
)
