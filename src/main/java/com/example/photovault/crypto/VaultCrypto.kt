package com.example.photovault.crypto

import com.example.photovault.net.KeyParams
import com.example.photovault.net.KeySetupRequest
import com.example.photovault.net.KeyUpgradeRequest
import com.example.photovault.net.PassphraseRequest
import com.example.photovault.net.RecoveryRequest
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side vault cryptography. Keys are derived and used on the device; the
 * server stores ciphertext plus the salt, iteration count, verifier and wrapped
 * keys it needs.
 *
 * - Passphrase keys: PBKDF2-HMAC-SHA256 (600000 iterations by default).
 * - Data: AES-256-GCM, blob = 1 version byte + 12-byte IV + ciphertext and tag,
 *   with an optional purpose string as additional authenticated data.
 *
 * Key model: a random data key, wrapped with a key derived from the user
 * passphrase and, optionally, with a key derived from a recovery code.
 */
object VaultCrypto {

    const val DEFAULT_ITERATIONS = 600_000
    const val FOLDER_META_AAD = "folder-meta"
    private const val KEY_BYTES = 32
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val VERSION: Byte = 1

    // Recovery code: 24 chars over the Crockford base32 alphabet.
    private const val RECOVERY_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val RECOVERY_CHARS = 24

    // Purpose-bound AAD for wrapped data keys so that a passphrase wrap can't be
    // swapped into the recovery-wrapped slot (and vice versa).
    private const val DATA_KEY_AAD = "data-key"
    private const val RECOVERY_KEY_AAD = "data-key-recovery"

    private val random = SecureRandom()

    fun imageMetaAad(id: String) = "image-meta:$id"

    fun imageBlobAad(id: String) = "image-blob:$id"

    fun imageThumbAad(id: String) = "image-thumb:$id"

    fun toBase64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)

    fun fromBase64(base64: String): ByteArray =
        Base64.getDecoder().decode(base64)

    /**
     * The raw 32-byte key derived from the passphrase via PBKDF2-HMAC-SHA256
     * (single output block).
     */
    fun deriveKey(passphrase: String, salt: ByteArray, iterations: Int): ByteArray {
        require(passphrase.isNotEmpty()) { "Passphrase is empty" }
        require(iterations > 0) { "Invalid iteration count" }

        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(passphrase.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        mac.update(salt)
        // PBKDF2 block index INT(1). One block suffices because HMAC-SHA256 gives 32 bytes, which
        // equals KEY_BYTES.
        mac.update(byteArrayOf(0, 0, 0, 1)) // block number 1 (big-endian)

        var u = mac.doFinal()
        val derived = u.copyOf()
        // doFinal resets the Mac but keeps its passphrase key, so each U(n) = HMAC(passphrase,
        // U(n-1)). With iterations = 1 the result is U(1) alone.
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in derived.indices) derived[i] = (derived[i].toInt() xor u[i].toInt()).toByte()
        }
        return derived
    }

    /** Encrypt with AES-256-GCM. [aad] is authenticated but not encrypted. */
    fun encrypt(key: ByteArray, plaintext: ByteArray, aad: String? = null): ByteArray {
        // A fresh random IV per call; GCM loses confidentiality and integrity if an IV repeats
        // under one key.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, iv)
        )
        // The AAD must be supplied identically on decrypt, or doFinal fails with
        // AEADBadTagException.
        aad?.let { cipher.updateAAD(it.toByteArray(Charsets.UTF_8)) }

        // GCM appends a 16-byte tag: a 32-byte data key becomes 1 + 12 + 48 = 61 bytes.
        // getOutputSize may overestimate, which is why the result is trimmed to what doFinal
        // actually wrote.
        val ciphertextSize = cipher.getOutputSize(plaintext.size)
        val out = ByteArray(1 + IV_BYTES + ciphertextSize)
        out[0] = VERSION
        iv.copyInto(out, 1)
        val written = cipher.doFinal(plaintext, 0, plaintext.size, out, 1 + IV_BYTES)
        return if (written == ciphertextSize) out else out.copyOf(1 + IV_BYTES + written)
    }

    /** Inverse of [encrypt]. [aad] must match what was used for encryption. */
    fun decrypt(key: ByteArray, data: ByteArray, aad: String? = null): ByteArray {
        // A blob shorter than the version byte plus IV, or with another version, throws
        // GeneralSecurityException from the message lambda, so callers that catch only
        // GeneralSecurityException treat it like a wrong key.
        require(data.size >= 1 + IV_BYTES && data[0] == VERSION) {
            throw GeneralSecurityException("Unsupported encrypted data format")
        }
        val iv = data.copyOfRange(1, 1 + IV_BYTES)
        val ciphertext = data.copyOfRange(1 + IV_BYTES, data.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BITS, iv)
        )
        aad?.let { cipher.updateAAD(it.toByteArray(Charsets.UTF_8)) }

        return cipher.doFinal(ciphertext)
    }

    fun encryptJson(key: ByteArray, json: String, aad: String? = null): String =
        toBase64(encrypt(key, json.toByteArray(Charsets.UTF_8), aad))

    fun decryptJson(key: ByteArray, base64: String, aad: String? = null): String =
        decrypt(key, fromBase64(base64), aad).toString(Charsets.UTF_8)

    /**
     * HKDF (RFC 5869) with SHA-256, used here to derive independent sub-keys.
     */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Extract
        val extractKey = if (salt.isEmpty()) ByteArray(32) else salt
        mac.init(SecretKeySpec(extractKey, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Expand (single 32-byte block — L == 32 == SHA-256 output size, so T(1) only)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info.toByteArray(Charsets.UTF_8))
        // The block counter 0x01 must come after info, as in T(1) = HMAC(PRK, info || 0x01).
        mac.update(0x01.toByte())
        return mac.doFinal()
    }

    /**
     * Builds the account proofs from the key.
     *
     * Returns the base64 login key (HKDF-derived from [key]) and the hex
     * SHA-256 of that login key.
     */
    fun keyProof(key: ByteArray): Pair<String, String> {
        // The distinct info label makes the login key independent of the data key, so requests
        // carry it, or its digest, instead of the data key.
        val loginKey = hkdf(key, ByteArray(0), "photovault-key-proof")
        val digest = MessageDigest.getInstance("SHA-256").digest(loginKey)
        // The proof is 64 lowercase hex characters.
        val proof = digest.joinToString("") { "%02x".format(it) }
        return toBase64(loginKey) to proof
    }

    private fun wrapForPassphrase(
        key: ByteArray,
        passphrase: String,
        iterations: Int
    ): Triple<String, Int, String> {
        // Every wrap draws a new salt, so re-wrapping the same key with the same passphrase still
        // gives a different wrapping key.
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val wrappingKey = deriveKey(passphrase, salt, iterations)
        val wrapped = encrypt(wrappingKey, key, DATA_KEY_AAD)
        return Triple(toBase64(salt), iterations, toBase64(wrapped))
    }

    /**
     * Creates brand-new key material: a random data key, wrapped by the
     * passphrase, with a verifier. Returns the data key and the setup request body.
     */
    fun createKeyring(
        passphrase: String,
        iterations: Int = DEFAULT_ITERATIONS
    ): Pair<ByteArray, KeySetupRequest> {
        val key = ByteArray(KEY_BYTES).also(random::nextBytes)
        val wrapped = wrapForPassphrase(key, passphrase, iterations)
        // The verifier is encrypted under the data key, not the passphrase key, so it stays valid
        // when only the passphrase wrap changes.
        val verifier = encrypt(key, VERIFIER_TEXT.toByteArray(Charsets.UTF_8), VERIFIER_AAD)
        val (_, proof) = keyProof(key)
        return key to KeySetupRequest(
            salt = wrapped.first,
            iterations = wrapped.second,
            verifier = toBase64(verifier),
            wrappedKey = wrapped.third,
            keyProofHash = proof
        )
    }

    /**
     * legacy is true when the passphrase-derived key is itself the data key, meaning there is no
     * wrappedKey.
     */
    class Unlocked(val key: ByteArray, val legacy: Boolean)

    /**
     * Unlocks the account keys with a passphrase.
     *
     * New-format keys (with `wrappedKey`): derive the wrapping key, unwrap the
     * data key. Wrong passphrase fails the GCM tag. Legacy raw keys: the
     * derived key is the data key itself.
     *
     * @return the unlocked data key (and a legacy flag), or null for a wrong
     * passphrase.
     */
    fun unlockKeyring(passphrase: String, params: KeyParams): Unlocked? {
        if (passphrase.isEmpty()) return null

        val wrappedKey = params.wrappedKey
        /**
         * Without a wrapped key the account uses the legacy direct derivation.
         */
        if (wrappedKey == null) {
            val key = unlock(passphrase, params) ?: return null
            return Unlocked(key, true)
        }

        val wrappingKey = deriveKey(passphrase, fromBase64(params.salt), params.iterations)
        val key = try {
            decrypt(wrappingKey, fromBase64(wrappedKey), DATA_KEY_AAD)
        } catch (_: GeneralSecurityException) {
            return null
        }
        /**
         * After a successful unwrap, the key must also open the verifier before it is accepted.
         */
        return if (verifies(key, params.verifier)) Unlocked(key, false) else null
    }

    /** Upgrade request: wraps an existing key under the passphrase. */
    fun upgradeRequest(
        key: ByteArray,
        passphrase: String,
        iterations: Int = DEFAULT_ITERATIONS
    ): KeyUpgradeRequest {
        val wrapped = wrapForPassphrase(key, passphrase, iterations)
        val (_, proof) = keyProof(key)
        return KeyUpgradeRequest(
            salt = wrapped.first,
            iterations = wrapped.second,
            wrappedKey = wrapped.third,
            keyProofHash = proof
        )
    }

    /** Passphrase-change request: the data key stays the same, only its passphrase wrap changes. */
    fun passphraseRequest(
        key: ByteArray,
        passphrase: String,
        iterations: Int = DEFAULT_ITERATIONS
    ): PassphraseRequest {
        val wrapped = wrapForPassphrase(key, passphrase, iterations)
        val (loginKey, _) = keyProof(key)
        return PassphraseRequest(
            salt = wrapped.first,
            iterations = wrapped.second,
            wrappedKey = wrapped.third,
            keyProof = loginKey
        )
    }

    /** Generates a recovery code (24 chars, e.g. `XXXX-XXXX-XXXX-XXXX-XXXX-XXXX`). */
    fun newRecoveryCode(): String {
        // 24 chars × 5 bits = 120 bits, exactly 15 bytes, so no partial bits are left over.
        val bytes = ByteArray((RECOVERY_CHARS * 5 + 7) / 8).also(random::nextBytes)
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                // Emits the top 5 of the pending bits as one alphabet index from 0 to 31.
                sb.append(RECOVERY_ALPHABET[(buffer ushr (bits - 5)) and 0x1F])
                bits -= 5
            }
            // Keeps only the 0 to 4 unused bits, so the buffer never grows past 12 bits and `shl
            // 8` cannot overflow.
            buffer = buffer and ((1 shl bits) - 1)
        }
        // 24 chars in groups of 4 give 6 groups joined by '-'.
        return sb.chunked(4).joinToString("-")
    }

    /**
     * The canonical 24-char form of a recovery code, or null if it can't be
     * one. Tolerates case, separators (`-`, whitespace), and the standard
     * Crockford confusions (O→0, I/L→1).
     */
    fun normalizeRecoveryCode(text: String): String? {
        // Uppercasing comes before the O/I/L substitutions so lowercase forms are mapped too.
        // Letters outside the alphabet, such as U, still fail the check.
        val fixed = text.uppercase()
            .filter { !it.isWhitespace() && it != '-' }
            .replace('O', '0').replace('I', '1').replace('L', '1')
        return if (fixed.length == RECOVERY_CHARS && fixed.all { it in RECOVERY_ALPHABET }) {
            fixed
        } else {
            null
        }
    }

    private fun recoveryKek(code: String, salt: ByteArray): ByteArray {
        val canonical = normalizeRecoveryCode(code)
            ?: throw IllegalArgumentException("Not a recovery code")
        // The KEK is derived from the canonical form, so any accepted spelling of the code yields
        // the same key.
        return hkdf(canonical.toByteArray(Charsets.UTF_8), salt, "photovault-recovery")
    }

    /**
     * Recovery request: wraps the current data key under a recovery-code KEK.
     * The raw data key is not part of the request.
     */
    fun recoveryRequest(key: ByteArray, code: String): RecoveryRequest {
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val kek = recoveryKek(code, salt)
        val wrapped = encrypt(kek, key, RECOVERY_KEY_AAD)
        val (loginKey, _) = keyProof(key)
        return RecoveryRequest(
            salt = toBase64(salt),
            wrappedKey = toBase64(wrapped),
            keyProof = loginKey
        )
    }

    /**
     * Attempts to unlock the data key with a recovery code. Returns null when
     * the code is malformed, no recovery slot exists, or the code does not
     * match (a wrong code fails the GCM tag just like a wrong passphrase).
     */
    fun unlockWithRecovery(code: String, params: KeyParams): ByteArray? {
        val recovery = params.recovery ?: return null
        // recoveryKek throws IllegalArgumentException on a malformed code. This check turns that
        // case into a null result instead.
        normalizeRecoveryCode(code) ?: return null
        val key = try {
            decrypt(
                recoveryKek(code, fromBase64(recovery.salt)),
                fromBase64(recovery.wrappedKey),
                RECOVERY_KEY_AAD
            )
        } catch (_: GeneralSecurityException) {
            return null
        }
        return if (verifies(key, params.verifier)) key else null
    }

    private const val VERIFIER_TEXT = "master-key-check-v1"
    private const val VERIFIER_AAD = "verifier"

    /** True when [key] decrypts [verifier] to the known check string. */
    private fun verifies(key: ByteArray, verifier: String): Boolean = try {
        decrypt(key, fromBase64(verifier), VERIFIER_AAD)
            .toString(Charsets.UTF_8) == VERIFIER_TEXT
    } catch (_: GeneralSecurityException) {
        false
    }

    /**
     * Legacy key material: derives the key directly from the passphrase and a
     * fresh salt, plus a verifier. New accounts use [createKeyring] instead.
     */
    fun createKeyParams(passphrase: String, iterations: Int = DEFAULT_ITERATIONS): Pair<ByteArray, KeyParams> {
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val key = deriveKey(passphrase, salt, iterations)
        val verifier = encrypt(key, VERIFIER_TEXT.toByteArray(Charsets.UTF_8), VERIFIER_AAD)
        return key to KeyParams(toBase64(salt), iterations, toBase64(verifier))
    }

    /**
     * Legacy unlock: derives the key from the passphrase and verifies it against
     * the stored verifier. Returns null when the passphrase is empty or wrong.
     */
    fun unlock(passphrase: String, params: KeyParams): ByteArray? {
        if (passphrase.isEmpty()) return null
        val key = deriveKey(passphrase, fromBase64(params.salt), params.iterations)
        return try {
            // A wrong passphrase yields a different derived key, so the verifier's GCM tag fails
            // and null is returned.
            val check = decrypt(key, fromBase64(params.verifier), VERIFIER_AAD)
                .toString(Charsets.UTF_8)
            if (check == VERIFIER_TEXT) key else null
        } catch (_: GeneralSecurityException) {
            // Wrong passphrase: AES-GCM tag verification fails before we ever see the plaintext.
            null
        }
    }
}
