package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.KeySetupRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates a new master key and its setup request from the chosen passphrase, off the main thread. */
internal suspend fun setupKeyParams(passphrase: MutableState<String>): Pair<ByteArray, KeySetupRequest> =
    withContext(Dispatchers.Default) {
        VaultCrypto.createKeyring(passphrase.value)
    }
