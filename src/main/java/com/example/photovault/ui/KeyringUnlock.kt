package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.KeyParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unlocks the keyring with the passphrase against the server's key
 * parameters on a background dispatcher.
 */
internal suspend fun keyringUnlock(existing: KeyParams?, passphrase: MutableState<String>): VaultCrypto.Unlocked? =
    withContext(Dispatchers.Default) {
        // A null existing throws NullPointerException inside this block; the passphrase is taken
        // as it stands at this moment.
        VaultCrypto.unlockKeyring(passphrase.value, existing!!)
    }
