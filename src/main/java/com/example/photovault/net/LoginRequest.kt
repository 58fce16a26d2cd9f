/*
 * Holds an email, a password, and client and device labels as one serializable value.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val client: String,
    val deviceName: String,
)
