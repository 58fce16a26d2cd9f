/*
 * Checks VaultCrypto and ShareCrypto directly, with no Android UI or server. Keyrings are created,
 * opened with right, wrong and empty passphrases, and compared with legacy params. Recovery codes
 * are normalised and used to unlock, and share keys and URLs are derived from a link secret, share
 * id and password. KeyParams is built by position from each setup, and the recovery part is added
 * only where a test needs it.
 */
package com.example.photovault.crypto

import com.example.photovault.net.KeyParams
import com.example.photovault.net.RecoveryParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The key rules the master-key screen and share links rest on, at a low iteration count. */
class CryptoRulesTest {

    @Test
    fun keyringOpensOnlyWithItsPassphraseAndLegacyKeysAreFlagged() {
        val (key, setup) = VaultCrypto.createKeyring("passphrase", iterations = 1000)
        // No recovery part, so only the passphrase can open these params.
        val params = KeyParams(setup.salt, setup.iterations, setup.verifier, setup.wrappedKey)
        assertNull(VaultCrypto.unlockKeyring("wrong", params))
        // An empty passphrase gives null rather than throwing.
        assertNull(VaultCrypto.unlockKeyring("", params))
        val opened = VaultCrypto.unlockKeyring("passphrase", params)!!
        assertArrayEquals(key, opened.key)
        assertFalse(opened.legacy)

        val (legacyKey, legacy) = VaultCrypto.createKeyParams("passphrase", iterations = 1000)
        // Params from createKeyParams open with legacy set and yield the key that createKeyParams
        // returned.
        assertTrue(VaultCrypto.unlockKeyring("passphrase", legacy)!!.legacy)
        assertArrayEquals(legacyKey, VaultCrypto.unlockKeyring("passphrase", legacy)!!.key)
        assertNull(VaultCrypto.unlockKeyring("wrong", legacy))
    }

    @Test
    fun recoveryCodesAreReadForgivinglyButOnlyTheRightOneOpens() {
        val (key, setup) = VaultCrypto.createKeyring("passphrase", iterations = 1000)
        val code = VaultCrypto.newRecoveryCode()
        val recovery = VaultCrypto.recoveryRequest(key, code)
        val params = KeyParams(
            setup.salt, setup.iterations, setup.verifier, setup.wrappedKey,
            RecoveryParams(recovery.salt, recovery.wrappedKey),
        )
        // Dashes and spaces are dropped, letters are uppercased and o becomes 0, leaving 24
        // characters.
        assertEquals("0123456789ABCDEFGHJKMNPQ", VaultCrypto.normalizeRecoveryCode("o123-4567 89ab-cdef-ghjk-mnpq"))
        // i, I, l and L each become 1, and ab becomes AB.
        assertEquals("1111111111111111111111AB", VaultCrypto.normalizeRecoveryCode("iIlL-1111-1111-1111-1111-11ab"))
        // U is not accepted anywhere in a code, so the whole code is refused.
        assertNull(VaultCrypto.normalizeRecoveryCode("UUUU-1111-1111-1111-1111-1111"))
        // Eight characters are too few; a full code normalises to 24.
        assertNull(VaultCrypto.normalizeRecoveryCode("1111-1111"))
        // The same code, lowercased and with spaces for dashes, still unlocks.
        assertArrayEquals(key, VaultCrypto.unlockWithRecovery(code.lowercase().replace("-", " "), params))
        assertNull(VaultCrypto.unlockWithRecovery(VaultCrypto.newRecoveryCode(), params))
        assertNull(VaultCrypto.unlockWithRecovery("not a code", params))
        // Without recovery params, even the right code gives null.
        assertNull(VaultCrypto.unlockWithRecovery(code, params.copy(recovery = null)))
    }

    @Test
    fun shareKeysDependOnTheSecretTheShareAndThePassword() {
        val secret = ShareCrypto.newLinkSecret()
        val plain = ShareCrypto.deriveShareKeys(secret, "share-1", null)
        val again = ShareCrypto.deriveShareKeys(secret, "share-1", "")
        val guarded = ShareCrypto.deriveShareKeys(secret, "share-1", "pw")
        val other = ShareCrypto.deriveShareKeys(secret, "share-2", null)
        // A null password and an empty password derive the same keys.
        assertArrayEquals(plain.wrapKey, again.wrapKey)
        assertEquals(plain.proofHash, again.proofHash)
        // The OR inside assertFalse means both the wrap key and the proof hash must change once a
        // password is set.
        assertFalse(plain.wrapKey.contentEquals(guarded.wrapKey) || plain.proofHash == guarded.proofHash)
        // A different share id alone changes the wrap key.
        assertFalse(plain.wrapKey.contentEquals(other.wrapKey))

        val url = ShareCrypto.shareUrl("https://vault.example", "share-1", secret)
        assertTrue(url.startsWith("https://vault.example/s/share-1#"))
        // The fragment is the secret in base64url, and decoding it must give back the same bytes.
        assertArrayEquals(secret, ShareCrypto.fromBase64Url(url.substringAfter('#')))
    }
}
