/*
 * Serializable session of a token and user; refreshToken is optional and defaults to null.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class Session(val token: String, val user: User, val refreshToken: String? = null)
