/*
 * Serializable payload holding the same fields as the setup request, minus the verifier.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class KeyUpgradeRequest(
  val salt: String,
  val iterations: Int,
  val wrappedKey: String,
  val keyProofHash: String,
)
