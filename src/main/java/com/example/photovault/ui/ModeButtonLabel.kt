/*
 * Picks the primary button's text from the current mode, and reading mode.value here recomposes
 * the label whenever the mode changes.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ModeButtonLabel(mode: MutableState<Mode>) {
    // The when has no else branch, so any new Mode value needs its own label here before this
    // compiles.
    Text(
        when (mode.value) {
            Mode.Setup -> "Create key"
            Mode.Unlock -> "Unlock"
            Mode.Recover -> "Recover"
        },
    )
}
