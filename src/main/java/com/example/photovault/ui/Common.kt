/*
 * Shared UI helpers that pick a Material 3 color scheme from the system dark setting, turn
 * exceptions into user-facing text and format byte counts; the functions are independent and hold
 * no state.
 */
package com.example.photovault.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.example.photovault.net.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException

@Composable
internal fun PhotoVaultTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // From Android 12 (S) the scheme comes from the device's dynamic colors; older versions use
    // the stock dark or light palette.
    val scheme = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(LocalContext.current)
            else dynamicLightColorScheme(LocalContext.current)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Cancellation is rethrown so the coroutine keeps unwinding; every other case falls back to the
 * class's simple name when no message is set.
 */
internal fun errorMessage(e: Exception): String = when (e) {
    is CancellationException -> throw e      // coroutine shutdown, not an error
    is ApiException -> e.message ?: "Request failed"
    is IOException -> "Cannot reach the server: ${e.message ?: e.javaClass.simpleName}"
    else -> e.message ?: e.javaClass.simpleName
}

internal fun formatSize(bytes: Long): String = when {
    // Uses 1024-based units with one decimal: 1536 gives 1.5 KB, 1048576 gives 1.0 MB, and
    // anything larger stays in MB; negative values fall into the B branch.
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
