package com.example.photovault.ui

import com.example.photovault.AppGraph
import com.example.photovault.crypto.VaultCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The recovery dialog's Continue: stores the recovery wrap of the key on the server, then opens
 * the vault. If storing fails, the vault stays locked and the dialog can try again.
 */
internal suspend fun finishRecoverySetup(graph: AppGraph, offer: RecoveryOffer) {
    val request = withContext(Dispatchers.Default) { VaultCrypto.recoveryRequest(offer.key, offer.code) }
    graph.api.putRecovery(request)
    graph.unlocked(offer.key)
}
