/*
 * Serializable key parameters; wrappedKey and recovery become null when absent, so both are
 * optional.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class KeyParams(
    val salt: String,
    val iterations: Int,
    val verifier: String,
    val wrappedKey: String? = null,
    val recovery: RecoveryParams? = null
)
