package com.example.photovault.net

import kotlinx.serialization.Serializable

/**
 * The recovery wrap of the data key; keyProof shows the server that the sender holds the key, as
 * PassphraseRequest's does.
 */
@Serializable
data class RecoveryRequest(
    val salt: String,
    val wrappedKey: String,
    val keyProof: String,
)
