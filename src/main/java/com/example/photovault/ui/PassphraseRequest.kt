package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.PassphraseRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wraps the recovered key under the new passphrase, off the main thread. */
internal suspend fun passphraseRequest(key: ByteArray, passphrase: MutableState<String>): PassphraseRequest =
    withContext(Dispatchers.Default) {
        VaultCrypto.passphraseRequest(key, passphrase.value)
    }
