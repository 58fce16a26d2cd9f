/*
 * Serializable data class holding the key setup fields; kotlinx.serialization generates its
 * encoder and decoder.
 */
package com.example.photovault.net

import kotlinx.serialization.Serializable

@Serializable
data class KeySetupRequest(
  val salt: String,
  val iterations: Int,
  val verifier: String,
  val wrappedKey: String,
  val keyProofHash: String,
)
