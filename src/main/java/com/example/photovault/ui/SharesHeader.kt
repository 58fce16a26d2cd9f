/*
 * Draws up to three lines, each only while its state holder is non-null. Reading .value here makes
 * the header recompose whenever a caller sets the quota, message or error.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.example.photovault.net.ShareQuota

/** The top of the shares list: the storage the links use, then the last action's message or error. */
@Composable
internal fun SharesHeader(
    quota: MutableState<ShareQuota?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        quota.value?.let {
            // Both sizes go through formatSize, which is given the quota's used and limit values.
            Text("${formatSize(it.used)} of ${formatSize(it.limit)} used by links", color = ThemeColors.TextSecondary)
        }
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // The message and the error are drawn independently, so both can show at once.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
