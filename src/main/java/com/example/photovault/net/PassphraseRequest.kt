/*
 * Serializable value holding a salt, an integer iteration count, a wrapped key and a proof string.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class PassphraseRequest(
    val salt: String,
    val iterations: Int,
    val wrappedKey: String,
    val keyProof: String,
)
