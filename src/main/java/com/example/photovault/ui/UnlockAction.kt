package com.example.photovault.ui

import androidx.compose.runtime.MutableState
import com.example.photovault.AppGraph
import com.example.photovault.crypto.VaultCrypto

/** Runs one primary-button tap end-to-end and publishes busy/status/offer. */
internal suspend fun unlockAction(
    loaded: Loaded,
    graph: AppGraph,
    busy: MutableState<Boolean>,
    mode: MutableState<Mode>,
    error: MutableState<String?>,
    passphrase: MutableState<String>,
    offer: MutableState<RecoveryOffer?>,
    recoveryCode: MutableState<String>,
    confirm: MutableState<String>,
) {
    busy.value = true
    // The error slot doubles as a progress line; a successful flow sets it back to null.
    error.value = if (mode.value == Mode.Recover) "Checking the recovery code…" else "Deriving key…"
    try {
        runUnlockFlow(loaded, graph, mode, error, passphrase, offer, recoveryCode)
        // Clear the inputs once the flow finished without an error.
        if (error.value == null) {
            passphrase.value = ""
            confirm.value = ""
            recoveryCode.value = ""
        }
    } catch (e: Exception) {
        // Any failure in the flow, including a failed server call, ends up as the shown message,
        // and the inputs are kept.
        error.value = errorMessage(e)
    } finally {
        // Runs on every path, so the button is never left busy after a failure.
        busy.value = false
    }
}

private suspend fun runUnlockFlow(
    loaded: Loaded,
    graph: AppGraph,
    mode: MutableState<Mode>,
    error: MutableState<String?>,
    passphrase: MutableState<String>,
    offer: MutableState<RecoveryOffer?>,
    recoveryCode: MutableState<String>,
) {
    val params = loaded.params
    when (mode.value) {
        Mode.Setup -> {
            // Key derivation is CPU-heavy, so it runs off the calling dispatcher.
            val (bytes, request) = setupKeyParams(passphrase)
            graph.api.putKeyParams(request)
            // Null here is the success signal that lets the caller clear the inputs.
            error.value = null
            offer.value = RecoveryOffer(bytes, VaultCrypto.newRecoveryCode(), firstTime = true)
        }
        Mode.Unlock -> {
            val unlock = keyringUnlock(params, passphrase)
            // Null means the passphrase did not match; the message stays set, so the typed input
            // is kept for a retry.
            if (unlock == null) {
                error.value = "Wrong master key"
                return
            }

            // Throws if no params are loaded; unlockAction turns that into a message.
            var effective = checkNotNull(params)
            if (unlock.legacy) {
                // Upgrade legacy key params on the server.
                val upgrade = upgradeRequest(unlock, passphrase)
                // The server's upgraded params replace the loaded ones, so the recovery check
                // below reads the new state.
                effective = graph.api.upgradeKey(upgrade)
            }
            error.value = null
            if (effective.recovery == null) {
                // No recovery code is on file yet: offer to generate one.
                offer.value = RecoveryOffer(
                    key = unlock.key,
                    code = VaultCrypto.newRecoveryCode(),
                    firstTime = false,
                )
                // The vault stays locked here, since graph.unlocked runs only once a recovery code
                // is on file.
                return
            }
            graph.unlocked(unlock.key)
        }
        Mode.Recover -> {
            val key = recoveryKey(params, recoveryCode)
            if (key == null) {
                error.value = "Wrong recovery code"
                return
            }
            // Store the passphrase for the recovered key before unlocking. If storing the
            // passphrase fails, the exception skips graph.unlocked and the vault stays locked.
            graph.api.putPassphrase(passphraseRequest(key, passphrase))
            error.value = null
            graph.unlocked(key)
        }
    }
}
