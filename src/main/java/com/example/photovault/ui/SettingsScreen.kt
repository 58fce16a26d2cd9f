/*
 * Shows the account details, four backup switches, a manual backup button with live progress, and
 * log out. Each switch keeps its own Compose state seeded from the vault, and every flip goes
 * through save, which writes both the local state and the vault before asking SyncScheduler to
 * rebuild the schedule. The backed-up count comes from a database flow, and progress from
 * WorkManager's info for jobs tagged SyncScheduler.TAG, so both update without any call from this
 * screen.
 */
package com.example.photovault.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.photovault.AppGraph
import com.example.photovault.sync.BackupWorker
import com.example.photovault.sync.MediaScanner
import com.example.photovault.sync.SyncScheduler
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The account, the backup switches (each saved and followed by a new schedule), a manual backup
 * with its progress, and log out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(graph: AppGraph, onBack: () -> Unit) {
    val context = LocalContext.current
    val vault = graph.vault
    val scope = rememberCoroutineScope()
    // remember has no key, so each switch reads the vault only on first composition; after that,
    // only its switch's handler changes it.
    var backup by remember { mutableStateOf(vault.backupEnabled) }
    var wifiOnly by remember { mutableStateOf(vault.wifiOnly) }
    var chargingOnly by remember { mutableStateOf(vault.chargingOnly) }
    var cameraOnly by remember { mutableStateOf(vault.cameraOnly) }
    // The result callback is empty, so backup stays on whether the user grants the permission or
    // denies it.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    val userId = vault.userId
    // Keyed on userId, so a different user builds a new count flow; with no user the line shows 0
    // through flowOf(0).
    val backedUp by remember(userId) { userId?.let { graph.db.uploads().count(it) } ?: flowOf(0) }
        .collectAsStateWithLifecycle(0)
    // Starts from an empty list, so nothing shows as running until WorkManager reports.
    val jobs by remember { WorkManager.getInstance(context).getWorkInfosByTagFlow(SyncScheduler.TAG) }
        .collectAsStateWithLifecycle(emptyList())
    // Only the first job in the RUNNING state counts; when none runs this is null and no progress
    // line is drawn.
    val running = jobs.firstOrNull { it.state == WorkInfo.State.RUNNING }?.progress

    // Every change is saved first, so the new schedule is built from it.
    fun save(change: () -> Unit) {
        // The lambda sets both the local state and the vault field.
        change()
        SyncScheduler.apply(context, vault)
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") }, navigationIcon = { BackButton(onBack) })
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Account", style = MaterialTheme.typography.titleMedium)
            Text(vault.email.orEmpty())
            Text(vault.serverUrl.orEmpty(), color = ThemeColors.TextSecondary)

            Text("Backup", style = MaterialTheme.typography.titleMedium)
            SettingsSwitchRow("Back up photos", backup) { on ->
                save { backup = on; vault.backupEnabled = on }
                // Permission is asked only when turning backup on without it; turning it off never
                // asks.
                if (on && !MediaScanner.hasPermission(context)) askPermission.launch(MediaScanner.backupPermissions)
            }
            SettingsSwitchRow("Only on Wi-Fi", wifiOnly) { on -> save { wifiOnly = on; vault.wifiOnly = on } }
            SettingsSwitchRow("Only while charging", chargingOnly) { on ->
                save { chargingOnly = on; vault.chargingOnly = on }
            }
            SettingsSwitchRow("Only camera photos", cameraOnly) { on -> save { cameraOnly = on; vault.cameraOnly = on } }
            // This does not go through save, so the switches and the schedule stay as they are.
            Button(onClick = { SyncScheduler.syncNow(context) }, modifier = Modifier.fillMaxWidth()) {
                Text("Back up now")
            }
            Text("${plural(backedUp, "photo")} backed up")
            running?.let { progress ->
                val total = progress.getInt(BackupWorker.PROGRESS_TOTAL, 0)
                val done = progress.getInt(BackupWorker.PROGRESS_DONE, 0)
                // The guard skips a job that has not reported yet (both default to 0) and avoids
                // dividing by zero; done 3 of total 12 draws a quarter-full bar.
                if (total > 0) {
                    Text("Backing up $done of $total")
                    LinearProgressIndicator(progress = { done.toFloat() / total }, modifier = Modifier.fillMaxWidth())
                }
            }

            // The logout runs in the screen's remembered scope, which is cancelled if the screen
            // leaves composition.
            OutlinedButton(onClick = { scope.launch { graph.logout() } }, modifier = Modifier.fillMaxWidth()) {
                Text("Log out")
            }
        }
    }
}
