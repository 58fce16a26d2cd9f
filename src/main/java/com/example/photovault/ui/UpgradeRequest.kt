package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.KeyUpgradeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a key upgrade request from the already unlocked key and the
 * current passphrase, off the main thread.
 */
internal suspend fun upgradeRequest(unlocked: VaultCrypto.Unlocked, passphrase: MutableState<String>): KeyUpgradeRequest =
    withContext(Dispatchers.Default) {
        // The passphrase is read once here, so edits to the field after this call starts do not
        // change the request.
        VaultCrypto.upgradeRequest(unlocked.key, passphrase.value)
    }
