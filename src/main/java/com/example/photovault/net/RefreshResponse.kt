/*
 * Serializable pair of strings: an access token and a refresh token.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class RefreshResponse(val token: String, val refreshToken: String)
