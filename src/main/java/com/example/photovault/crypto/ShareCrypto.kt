package com.example.photovault.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Share-link cryptography on VaultCrypto's primitives.
 *
 * Each share has a random link secret, carried only in the URL's fragment, which browsers never
 * send to the server, and a random content key that encrypts the shared items. The content key
 * is stored on the server wrapped under a key derived from the link secret (and the password,
 * when one is set); the server also keeps the hash of a proof derived the same way, so a viewer
 * can show it knows the secret without the server ever learning it.
 */
object ShareCrypto {

    private const val SECRET_BYTES = 32
    private val random = SecureRandom()

    class ShareKeys(val wrapKey: ByteArray, val proofHash: String)

    fun newLinkSecret(): ByteArray = ByteArray(SECRET_BYTES).also(random::nextBytes)

    fun newContentKey(): ByteArray = ByteArray(SECRET_BYTES).also(random::nextBytes)

    /**
     * The share's id salts both keys, so one secret never gives the same keys for two shares. A
     * password is stretched with the passphrase derivation, which makes guessing it slow.
     */
    fun deriveShareKeys(linkSecret: ByteArray, shareId: String, password: String?): ShareKeys {
        val salt = shareId.toByteArray(Charsets.UTF_8)
        val ikm = if (password.isNullOrEmpty()) {
            linkSecret
        } else {
            linkSecret + VaultCrypto.deriveKey(password, linkSecret + salt, VaultCrypto.DEFAULT_ITERATIONS)
        }
        val proof = VaultCrypto.hkdf(ikm, salt, "photovault-share-proof")
        val proofHash = MessageDigest.getInstance("SHA-256").digest(proof).joinToString("") { "%02x".format(it) }
        return ShareKeys(VaultCrypto.hkdf(ikm, salt, "photovault-share-wrap"), proofHash)
    }

    fun wrapContentKey(wrapKey: ByteArray, contentKey: ByteArray, shareId: String): String =
        VaultCrypto.toBase64(VaultCrypto.encrypt(wrapKey, contentKey, "share-key:$shareId"))

    fun toBase64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun fromBase64Url(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

    fun shareOwnerMetaAad(shareId: String) = "share-owner-meta:$shareId"

    fun sharePublicMetaAad(shareId: String) = "share-public-meta:$shareId"

    fun shareItemBlobAad(shareId: String, itemId: String) = "share-item-blob:$shareId:$itemId"

    fun shareItemMetaAad(shareId: String, itemId: String) = "share-item-meta:$shareId:$itemId"

    fun shareItemSourceAad(shareId: String, itemId: String) = "share-item-source:$shareId:$itemId"

    fun shareItemThumbAad(shareId: String, itemId: String) = "share-item-thumb:$shareId:$itemId"

    /** The secret rides in the fragment, the part of a URL that is never sent to a server. */
    fun shareUrl(base: String, shareId: String, linkSecret: ByteArray): String =
        "$base/s/$shareId#${toBase64Url(linkSecret)}"
}
