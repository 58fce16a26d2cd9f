/*
 * Serializable user record pairing an integer id with an email string.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable data class User(val id: Int, val email: String)
