/*
 * Draws the top bar's back button only when a back callback was given; a null callback leaves the
 * navigation slot empty.
 */
package com.example.photovault.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Top bar navigation icon: back button, present only when [onBack] is non-null. */
private class BrowserNavIcon(
    private val onBack: (() -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        // Checking this private val for null lets onBack smart-cast to a non-null value for
        // onClick.
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
            )
        }
    }
}
