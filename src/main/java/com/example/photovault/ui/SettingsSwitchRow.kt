/*
 * A full-width row where the label takes all spare width, which pushes the switch to the right
 * end.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A labelled switch, the label on the left. */
@Composable
internal fun SettingsSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // The switch only shows checked; it moves when the caller passes a new value after
        // onChange.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
