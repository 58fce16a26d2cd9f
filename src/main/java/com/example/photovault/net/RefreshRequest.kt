package com.example.photovault.net

import kotlinx.serialization.Serializable

/**
 * The body of a refresh and of a logout: the refresh token to rotate or revoke.
 */
@Serializable data class RefreshRequest(val refreshToken: String)
