package com.example.photovault.net

import kotlinx.serialization.Serializable

/**
 * The recovery slot of KeyParams: the salt of the recovery-code key and the data key wrapped by it.
 */
@Serializable
data class RecoveryParams(
    val salt: String,
    val wrappedKey: String,
)
