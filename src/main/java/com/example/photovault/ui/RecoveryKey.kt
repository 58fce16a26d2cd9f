package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.KeyParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recovers the vault key from the recovery code against the server's key parameters. */
internal suspend fun recoveryKey(existing: KeyParams?, recoveryCode: MutableState<String>): ByteArray? =
    withContext(Dispatchers.Default) {
        // Throws NullPointerException when existing is null; the recovery code is read once, at
        // this point.
        VaultCrypto.unlockWithRecovery(recoveryCode.value, existing!!)
    }
