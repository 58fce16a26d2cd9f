package com.example.photovault.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Named theme colours for the screen fragments. */
internal object ThemeColors {
    /** The secondary text colour that the other screens use. */
    val TextSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
