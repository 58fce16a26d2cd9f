/*
 * Serializable holder for one day count that may be null.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class ShareExpiryRequest(val expiresInDays: Int?)
