/*
 * Compose screens for creating and managing shared links. ShareDialog lets the user set a title,
 * expiry and optional password, then runs the caller's collect function and passes its sources to
 * graph.shares.create, showing progress until the link URL appears. SharesScreen loads links
 * through graph.shares.list, and routes expiry changes and deletions through one helper that runs
 * the call, shows its message and reloads the list. ShareCard draws one link and reports taps back
 * to SharesScreen. The date helpers at the end read server timestamps as UTC and show them as a
 * local date.
 */
package com.example.photovault.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.photovault.AppGraph
import com.example.photovault.data.CreatedShare
import com.example.photovault.data.ShareLink
import com.example.photovault.data.ShareSource
import com.example.photovault.net.ShareQuota
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

/**
 * Seven matches the "7 days" entry in EXPIRY_CHOICES, so that chip starts selected when the dialog
 * opens.
 */
private const val DEFAULT_EXPIRY_DAYS = 7

/** Expiry choices in days; null never expires. */
internal val EXPIRY_CHOICES: List<Pair<Int?, String>> =
    listOf(1 to "1 day", 7 to "7 days", 30 to "30 days", null to "Never")

/** The same choices as (label, hours), for a form that counts in hours; 0 never expires. */
internal val SHARE_EXPIRY_OPTIONS: List<Pair<String, Int>> =
    listOf("1 day" to 24, "7 days" to 7 * 24, "30 days" to 30 * 24, "Never" to 0)

/**
 * Server timestamps carry no zone; formatServerDate treats text in this pattern as UTC.
 */
private val SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/**
 * Sends the URL as plain text through a system chooser, so the user picks the target app each
 * time; the title goes in as the subject.
 */
fun shareLinkIntent(context: Context, url: String, title: String) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, title)
        .putExtra(Intent.EXTRA_TEXT, url)
    context.startActivity(Intent.createChooser(intent, "Share link"))
}

/**
 * Adds "s" for every count but one, e.g. plural(1, "view") gives "1 view", plural(0, "image")
 * gives "0 images" and plural(3, "wrong password") gives "3 wrong passwords".
 */
internal fun plural(n: Int, word: String): String = "$n $word" + if (n == 1) "" else "s"

/** Create a share: title, expiry choice and optional password; shows the link + copy button. */
@Composable
fun ShareDialog(
    graph: AppGraph,
    initialTitle: String,
    summary: String,
    collect: suspend () -> List<ShareSource>,
    onDismiss: () -> Unit,
) {
    // Each state is remembered per dialog instance, so the fields keep their values after a failed
    // attempt and the user can retry without retyping.
    var title by remember { mutableStateOf(initialTitle) }
    var expiryDays by remember { mutableStateOf<Int?>(DEFAULT_EXPIRY_DAYS) }
    var password by remember { mutableStateOf("") }
    // Holds the progress text while a create runs and is null otherwise; busy derives from it, so
    // one value drives the spinner, the hidden buttons and the blocked dismissal.
    var collecting by remember { mutableStateOf<String?>(null) }
    // Set only by a successful create; once non-null the dialog switches from the form to the
    // finished link.
    var result by remember { mutableStateOf<CreatedShare?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val busy = collecting != null

    // Sets collecting before launching, so the dialog is busy from the first frame and a second
    // tap cannot start another create.
    fun create() {
        error = null
        collecting = "Collecting images…"
        scope.launch {
            try {
                // The caller's collect runs first, and its sources are passed to create. If either
                // call throws, the catch shows the error and no result is set.
                val sources = collect()
                // A blank title falls back to initialTitle and an empty password becomes null.
                // Progress text from create replaces the spinner label as it arrives.
                result = graph.shares.create(
                    title = title.trim().ifEmpty { initialTitle },
                    sources = sources,
                    expiresInDays = expiryDays,
                    password = password.ifEmpty { null },
                    onProgress = { collecting = it },
                )
            } catch (e: Exception) {
                // After a failure collecting becomes null and result stays null, so the form
                // returns with this error under the password field.
                error = errorMessage(e)
            } finally {
                // Runs on success and failure alike, so the dialog never stays stuck in the busy
                // state.
                collecting = null
            }
        }
    }

    // While busy, the back key, an outside tap and onDismissRequest are all ignored, so the dialog
    // stays open until the create ends.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !busy,
            dismissOnClickOutside = !busy,
        ),
        title = { Text(if (result == null) "Share a link" else "Link created") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Progress is checked before the result, so the spinner shows whenever a create is
                // running.
                when {
                    collecting != null -> {
                        Text(summary, style = MaterialTheme.typography.bodySmall)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(10.dp))
                            // Delegated state cannot be smart-cast, so the !! repeats the non-null
                            // check this branch was chosen by.
                            Text(collecting!!)
                        }
                    }
                    result != null -> {
                        val url = result!!.url
                        Text(summary, style = MaterialTheme.typography.bodySmall)
                        Text("Anyone with this link can see the shared images.")
                        OutlinedTextField(
                            value = url,
                            onValueChange = {},
                            readOnly = true,
                            singleLine = true,
                            label = { Text("Share link") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "The images were copied under Shared, so no other photo can be added. " +
                                "Adding or removing your own photos does not change them; " +
                                "show again after changes in the app to update the link.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    else -> {
                        Text(summary, style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(
                            value = title,
                            onValueChange = { title = it },
                            singleLine = true,
                            label = { Text("Title") },
                            placeholder = { Text(initialTitle) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text("Expires after", style = MaterialTheme.typography.labelMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Chips compare nullable day counts, so the "Never" chip is selected
                            // when expiryDays is null.
                            EXPIRY_CHOICES.forEach { (days, label) ->
                                FilterChip(
                                    selected = expiryDays == days,
                                    onClick = { expiryDays = days },
                                    label = { Text(label) },
                                )
                            }
                        }
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            singleLine = true,
                            label = { Text("Password (optional)") },
                            placeholder = { Text("Anyone with the link") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        },
        confirmButton = {
            when {
                // No confirm or dismiss button is shown while busy, which together with the
                // blocked dismissal keeps the dialog open during the create.
                collecting != null -> {}
                // The share intent uses the same blank-title fallback as create, so its subject
                // matches the created link's title.
                result != null -> TextButton(onClick = {
                    val url = result!!.url
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, title.trim().ifEmpty { initialTitle })
                                .putExtra(Intent.EXTRA_TEXT, url),
                            "Share link",
                        ),
                    )
                }) { Text("Share") }
                else -> TextButton(onClick = { create() }) { Text("Create link") }
            }
        },
        dismissButton = {
            when {
                collecting != null -> {}
                // Once the link exists, the dismiss slot becomes Copy; the dialog then closes only
                // by back or an outside tap.
                result != null -> TextButton(onClick = {
                    clipboard.setText(AnnotatedString(result!!.url))
                }) { Text("Copy") }
                else -> TextButton(onClick = { if (!busy) onDismiss() }) { Text("Cancel") }
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharesScreen(graph: AppGraph, onBack: () -> Unit) {
    // Null means not loaded yet, which keeps "No shared links yet." from flashing before the first
    // list arrives.
    var links by remember { mutableStateOf<List<ShareLink>?>(null) }
    var quota by remember { mutableStateOf<ShareQuota?>(null) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<ShareLink?>(null) }
    val scope = rememberCoroutineScope()

    // The error is cleared only on success. A failed reload keeps the last list and quota on
    // screen and shows the message above them.
    suspend fun reload() {
        loading = true
        try {
            // list() returns the links together with the quota, and both are replaced from the
            // same call.
            val (list, current) = graph.shares.list()
            links = list
            quota = current
            error = null
        } catch (e: Exception) {
            error = errorMessage(e)
        } finally {
            loading = false
        }
    }

    // Runs an action, shows the message it returns and reloads the list.
    fun act(action: suspend () -> String) {
        // Old feedback is cleared first, so the screen never shows a message from an earlier
        // action next to the new one.
        error = null
        message = null
        scope.launch {
            try {
                // reload is reached only if the action returns. A throwing action sets the error
                // and leaves the list unrefreshed. reload catches its own errors, so they do not
                // reach this catch.
                message = action()
                reload()
            } catch (e: Exception) {
                error = errorMessage(e)
            }
        }
    }

    // The Unit key makes the first load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Shared links") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = { scope.launch { reload() } },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Message and error can both show, e.g. when an action succeeds but the reload
                // after it fails.
                message?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
                error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                val current = links
                // The empty notice needs a loaded, empty list and no load in progress.
                if (current != null && current.isEmpty() && !loading) {
                    item { Text("No shared links yet.") }
                }
                items(current.orEmpty()) { link ->
                    ShareCard(
                        link = link,
                        onExpiry = { days ->
                            act {
                                // A null day count comes from the "Never" choice and goes to the
                                // server unchanged.
                                graph.shares.setExpiry(link.summary.id, days)
                                "Expiry changed"
                            }
                        },
                        onDelete = { deleting = link },
                    )
                }
            }
        }
    }

    // Copying the state into a local val allows a smart cast. The confirm lambda also captures
    // this link, so it still has the id after deleting is reset to null.
    val link = deleting
    if (link != null) {
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    act {
                        graph.shares.delete(link.summary.id)
                        "Link deleted"
                    }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("Cancel") }
            },
            title = { Text("Delete link?") },
            text = {
                Text("${link.title}: the link stops working and its copies are deleted. Your own images stay.")
            },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ShareCard(link: ShareLink, onExpiry: (Int?) -> Unit, onDelete: () -> Unit) {
    // Counts, password flag, dates and id come from summary; title and URL come from the link
    // itself.
    val share = link.summary
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var expiryMenu by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            Text(
                link.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(2.dp))
            // Null entries drop out before joining, e.g. 1 item, 0 views, a password and 2 failed
            // attempts give "1 image · 0 views · Password · 2 wrong passwords".
            Text(
                listOfNotNull(
                    plural(share.itemCount, "image"),
                    plural(share.viewCount, "view"),
                    if (share.hasPassword) "Password" else null,
                    if (share.failedAttempts > 0) plural(share.failedAttempts, "wrong password") else null,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            // The server's expired flag picks the wording and turns the line the error color.
            Text(
                expiryText(share.expiresAt, share.expired) + " · Created " + formatServerDate(share.createdAt),
                style = MaterialTheme.typography.bodySmall,
                color = if (share.expired) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            // FlowRow wraps the buttons onto a new line when the card is too narrow for all of
            // them.
            FlowRow {
                // An unreadable link has no URL to copy or share.
                link.url?.let { url ->
                    TextButton(onClick = { clipboard.setText(AnnotatedString(url)) }) { Text("Copy") }
                    TextButton(onClick = { shareLinkIntent(context, url, link.title) }) { Text("Share") }
                }
                TextButton(onClick = { expiryMenu = true }) {
                    Text("Expiry")
                    // Placing the menu inside the button anchors it to the button; expiryMenu
                    // alone controls whether it is open.
                    DropdownMenu(expanded = expiryMenu, onDismissRequest = { expiryMenu = false }) {
                        // Each item closes the menu before reporting its choice, so the menu is
                        // closed while the screen runs the update.
                        EXPIRY_CHOICES.forEach { (days, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    expiryMenu = false
                                    onExpiry(days)
                                },
                            )
                        }
                    }
                }
                TextButton(onClick = onDelete) { Text("Delete") }
            }
        }
    }
}

/**
 * Parses with SERVER_DATE, reads the time as UTC, moves it to the device zone and keeps only a
 * medium localized date. The zone shift can move the shown day forward or back by one.
 */
private fun formatServerDate(value: String): String = try {
    LocalDateTime.parse(value, SERVER_DATE)
        .atOffset(ZoneOffset.UTC)
        .atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
} catch (e: Exception) {
    // Any text that fails to parse is shown raw, so one odd value does not break the card.
    value
}

/**
 * A null expiresAt means the link never expires; otherwise the server's expired flag picks past or
 * future wording around the same formatted date.
 */
private fun expiryText(expiresAt: String?, expired: Boolean): String = when {
    expiresAt == null -> "Never expires"
    expired -> "Expired ${formatServerDate(expiresAt)}"
    else -> "Expires ${formatServerDate(expiresAt)}"
}
