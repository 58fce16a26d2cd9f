/*
 * Renders the scrollable body of a dialog that shares images as a link. While result is null it
 * shows a form with a title, an expiry choice and an optional password, plus a progress line and
 * an error line. Once result is set, it shows a confirmation and the link's URL instead. The form
 * fields write directly into MutableState holders owned by the caller, so the caller reads title,
 * expiry and password from those same objects when it creates the share. The working flag disables
 * every input while that runs.
 */
package com.example.photovault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.example.photovault.data.CreatedShare

/**
 * The opt-in is required because FlowRow belongs to the experimental layout API. The function is
 * private, so only code in this file can call it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShareDialogContent(
    result: CreatedShare?,
    summary: String,
    working: Boolean,
    title: MutableState<String>,
    expiry: MutableState<Int>,
    password: MutableState<String>,
    progress: MutableState<String?>,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null result means no share exists yet, so the form is shown; any non-null result
        // switches the whole body to the confirmation.
        if (result == null) {
            Text(summary, style = MaterialTheme.typography.bodyMedium)

            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working,
                label = { Text("A short title (optional)") },
                singleLine = true,
            )

            Text("Link stops working after", style = MaterialTheme.typography.labelLarge)

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each option is destructured into a label and an hour count. A chip is selected
                // when expiry equals its hours, so if expiry holds a value that no option has, no
                // chip appears selected.
                SHARE_EXPIRY_OPTIONS.forEach { (label, hours) ->
                    FilterChip(
                        selected = expiry.value == hours,
                        onClick = { expiry.value = hours },
                        enabled = !working,
                        label = { Text(label) },
                    )
                }
            }

            // The password is masked on screen and capped at 200 characters, like the title.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it.take(200) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working,
                label = { Text("Password to open the link (optional)") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )

            Text(
                "The images are encrypted again for the link and their location data " +
                        "is removed. Your own key is never shared.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The spinner row appears only while progress holds text; setting progress to null
            // hides it.
            progress.value?.let { text ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }

            // The error line is independent of progress, so both can be visible at the same time.
            error.value?.let { text ->
                Text(text, color = MaterialTheme.colorScheme.error)
            }
        } else {
            // This local shadows the state parameter with its current string. An empty password
            // selects the wording without a password.
            val password = password.value
            // Skipped entries are joined with the default ", " separator, so two entries a and b
            // read "...removed): a, b". An empty skipped list adds nothing.
            Text(
                "Shared ${plural(result.shared, "image")}. Anyone with this link " +
                        "can view them" + (if (password.isNotEmpty()) " after entering the password." else ".") +
                        (if (result.skipped.isNotEmpty())
                            " Skipped (location data could not be removed): " +
                                    result.skipped.joinToString()
                        else ""),
            )
            // The URL is shown as plain small text.
            Text(result.url, style = MaterialTheme.typography.bodySmall)
        }
    }
}
