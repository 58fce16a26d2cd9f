/*
 * Loads the account's key parameters and then runs one of three passphrase flows (Setup when no
 * parameters exist, Unlock otherwise, and Recover from Unlock), or offers offline and
 * recovery-only sessions. The form checks length and confirmation locally, then hands the loaded
 * parameters and every mutable state holder to unlockAction, which runs in a coroutine. The
 * recovery-code dialog shares the busy and error states with the form. From the dialog, the user
 * either confirms saving and runs finishRecoverySetup, or defers it by unlocking directly with the
 * offer's key.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.photovault.AppGraph
import kotlinx.coroutines.launch

/**
 * Applies only in Setup and Recover; Unlock accepts any non-empty passphrase, since it must match
 * a key that already exists.
 */
private const val MIN_PASSPHRASE_LENGTH = 8

/**
 * The passphrase gate. First run shows the setup flow: choose a master key, receive a recovery
 * code to save, continue. A known account shows the unlock flow. Recover resets the master key
 * from the recovery code without touching the images.
 */
@Composable
fun UnlockScreen(graph: AppGraph) {
    /** Loaded key parameters; null while still loading. */
    var loaded: Loaded? by remember { mutableStateOf(null) }
    // Key for the loading effect below; the "Try again" button increments it, which restarts the
    // load.
    var reloadKey by remember { mutableIntStateOf(0) }
    // The states that unlockAction updates are held as objects and read through delegates.
    val modeState = remember { mutableStateOf(Mode.Unlock) }
    var mode by modeState
    val passphraseState = remember { mutableStateOf("") }
    var passphrase by passphraseState
    val confirmState = remember { mutableStateOf("") }
    var confirm by confirmState
    val recoveryInputState = remember { mutableStateOf("") }
    var recoveryInput by recoveryInputState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // One error slot feeds both the form and the recovery dialog, so a message set in either place
    // shows in whichever of them is visible.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error: String? by errorState
    /** The recovery code shown after a setup; while set, the saving dialog stays open. */
    val pendingRecoveryState = remember { mutableStateOf<RecoveryOffer?>(null) }
    var pendingRecovery: RecoveryOffer? by pendingRecoveryState
    val scope = rememberCoroutineScope()

    // Runs on first composition and again on each reloadKey change. Clearing error first makes the
    // loading branch show the spinner again during a retry.
    LaunchedEffect(reloadKey) {
        error = null
        try {
            val params = graph.api.keyParams()
            loaded = Loaded(params)
            // A null result means no master key exists yet, so Setup is chosen. Each successful
            // reload resets mode, overwriting a Recover selection.
            mode = if (params == null) Mode.Setup else Mode.Unlock
        } catch (e: Exception) {
            error = errorMessage(e)
        }
    }

    // The shown code only ever clears this value; its holder is also passed to unlockAction. "Save
    // later" closes the dialog and unlocks with the offer's key without calling
    // finishRecoverySetup.
    pendingRecovery?.let { offer ->
        RecoveryCodeDialog(
            offer = offer,
            busy = busy,
            error = error,
            onSaved = {
                scope.launch {
                    // While busy, both dialog buttons and the form's submit button are disabled,
                    // so finishRecoverySetup cannot start twice.
                    busy = true
                    error = null
                    try {
                        finishRecoverySetup(graph, offer)
                        pendingRecovery = null
                    } catch (e: Exception) {
                        // the dialog stays open so another attempt is possible
                        error = errorMessage(e)
                    }
                    // Reached after success or a caught exception, so the buttons are enabled
                    // again either way.
                    busy = false
                }
            },
            onLater = {
                pendingRecovery = null
                graph.unlocked(offer.key)
            }
        )
    }

    Surface(Modifier.fillMaxSize()) {
        // Insets and IME padding come before scrolling so the scrollable area shrinks above the
        // keyboard, and the fields can still be scrolled into view.
        Column(
            Modifier
                // keep the fields above the keyboard
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A local copy lets the null check smart-cast, and the non-null value is what the
            // click handlers below capture.
            val params = loaded
            if (params == null) {
                if (error == null) {
                    CircularProgressIndicator()
                } else {
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { reloadKey++ }) { Text("Try again") }
                }
                // Shown both while loading and after a failed load, so the user is never stuck
                // behind the server call.
                TextButton(onClick = { scope.launch { openOfflineSession(graph) } }) {
                    Text("Continue without a connection")
                }
                // Ends the column early, so no form is drawn until the parameters have loaded.
                return@Column
            }

            Text(
                when (mode) {
                    Mode.Setup -> "Create master key"
                    Mode.Unlock -> "Enter master key"
                    Mode.Recover -> "Recover with your recovery code"
                },
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                when (mode) {
                    Mode.Setup -> "Your images are encrypted on your devices with this key. It is never sent to the server. Next you get a recovery code, the only way back in if you forget the key."
                    Mode.Unlock -> "Your master key decrypts your images on this phone. It is stored protected by the Android Keystore until you log out."
                    Mode.Recover -> "Enter the recovery code you saved, then choose a new master key. Your images stay as they are."
                },
                style = MaterialTheme.typography.bodyMedium
            )
            // Recovery codes are entered in capitals with autocorrect off, which keeps the
            // keyboard from changing what the user types.
            if (mode == Mode.Recover) {
                OutlinedTextField(
                    value = recoveryInput,
                    onValueChange = { recoveryInput = it },
                    label = { Text("Recovery code") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false
                    )
                )
            }
            OutlinedTextField(
                value = passphrase,
                onValueChange = { passphrase = it },
                label = {
                    Text(if (mode == Mode.Setup) "Choose a master key" else "Master key")
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // Both Setup and Recover set a new key, so both ask for it twice.
            if (mode != Mode.Unlock) {
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it },
                    label = { Text("Repeat master key") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // while the recovery dialog is open, it shows the error itself
            if (pendingRecovery == null && error != null) {
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            // For example, in Recover with passphrase "longpass1" and a blank recovery code,
            // canSubmit is false; in Unlock, any non-empty passphrase is enough.
            val canSubmit = !busy && passphrase.isNotEmpty() &&
                (mode != Mode.Recover || recoveryInput.isNotBlank())
            // The length check runs before the match check. In Setup, "short7x" with a different
            // confirmation reports only the length error. Unlock skips both checks.
            Button(
                onClick = {
                    if (mode != Mode.Unlock && passphrase.length < MIN_PASSPHRASE_LENGTH) {
                        error = "The master key must be at least $MIN_PASSPHRASE_LENGTH characters"
                        return@Button
                    }
                    if (mode != Mode.Unlock && passphrase != confirm) {
                        error = "The keys do not match"
                        return@Button
                    }
                    scope.launch {
                        // The holders are passed instead of plain values, so unlockAction can
                        // update busy, mode, the error, the fields and the pending recovery offer
                        // after it suspends.
                        unlockAction(
                            params, graph, busyState, modeState, errorState, passphraseState,
                            pendingRecoveryState, recoveryInputState, confirmState,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit
            ) {
                Text(
                    when (mode) {
                        Mode.Setup -> "Create"
                        Mode.Unlock -> "Unlock"
                        Mode.Recover -> "Reset master key"
                    }
                )
            }
            // Each mode gets its own secondary action: Unlock links to recovery, Recover links
            // back, and Setup has none.
            when (mode) {
                Mode.Unlock -> {
                    TextButton(
                        onClick = {
                            // without recovery material there is nothing to enter
                            if (params.params?.recovery == null) {
                                // Recover mode is refused when the loaded parameters hold no
                                // recovery material, because no code could unlock anything.
                                error = "This account has no recovery code. Without the master key the images cannot be decrypted."
                            } else {
                                error = null
                                mode = Mode.Recover
                            }
                        }
                    ) { Text("I forgot my master key") }
                }
                Mode.Recover -> {
                    TextButton(
                        onClick = {
                            error = null
                            mode = Mode.Unlock
                        }
                    ) { Text("Back") }
                }
                Mode.Setup -> Unit
            }
            // Once the parameters have loaded, this is shown in every mode.
            TextButton(onClick = { scope.launch { openRecoverySession(graph) } }) {
                Text("Sign in to the Recovery screen only")
            }
        }
    }
}

/**
 * Shows the new recovery code. It cannot be dismissed except through its buttons.
 */
@Composable
private fun RecoveryCodeDialog(
    offer: RecoveryOffer,
    busy: Boolean,
    error: String?,
    onSaved: () -> Unit,
    onLater: () -> Unit
) {
    // Keyed by the offer, so a new recovery code starts unchecked and must be confirmed again.
    var saved by remember(offer) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // The empty dismiss handler ignores back presses and outside taps, so the dialog closes only
    // through its buttons.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onSaved, enabled = saved && !busy) {
                Text("Continue")
            }
        },
        dismissButton = {
            TextButton(onClick = onLater, enabled = !busy) { Text("Save later") }
        },
        title = { Text("Save your recovery code") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "If you forget your master key, this code is the only way to get your images back. " +
                        "Nobody else can recover them, not even the server."
                )
                SelectionContainer {
                    // Selectable monospace text lets the code be copied by hand and keeps
                    // similar-looking characters apart.
                    Text(
                        offer.code,
                        style = MaterialTheme.typography.titleMedium,
                        fontFamily = FontFamily.Monospace
                    )
                }
                // Copies the exact code to the system clipboard.
                TextButton(
                    onClick = { clipboard.setText(AnnotatedString(offer.code)) }
                ) { Text("Copy code") }
                Text(
                    "Keep it somewhere safe and away from this phone, for example written down or in a password manager.",
                    style = MaterialTheme.typography.bodySmall
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = saved, onCheckedChange = { saved = it })
                    Text("I have saved my recovery code")
                }
                // Shows the failure from onSaved; the dialog stays open, so the user can press
                // Continue again.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
