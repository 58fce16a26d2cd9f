package com.example.photovault.sync

import android.content.Context
import android.provider.MediaStore

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.example.photovault.crypto.KeyVault

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first

/**
 * Schedules incremental backup.
 *
 * Two mechanisms:
 *
 *  - Periodic sweep (1h) under the Wi-Fi/charging constraints.
 *  - Content trigger: a one-time job that runs shortly after any image row
 *    changes.
 *
 * "Sync now" runs an expedited one-time job that only needs a connection,
 * falling back to a regular job when out of expedited quota.
 */
object SyncScheduler {
    private const val PERIODIC = "backup-periodic"
    private const val MANUAL = "backup-now"
    /** Tag shared by every content-trigger job. */
    private const val TRIGGER_TAG = "backup-trigger"
    /** Applied to every job this scheduler creates, for bulk cancellation. */
    const val TAG = "backup"

    fun apply(context: Context, vault: KeyVault) {
        val wm = WorkManager.getInstance(context)
        // Any missing prerequisite stops automatic backup. A pending manual job is left alone
        // because it carries neither PERIODIC nor TRIGGER_TAG.
        if (!canBackUp(vault)) {
            wm.cancelUniqueWork(PERIODIC)
            wm.cancelAllWorkByTag(TRIGGER_TAG)
            return
        }

        // UPDATE changes the existing periodic job's spec in place, so new constraints apply
        // without dropping it.
        wm.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<BackupWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints(vault))
                .addTag(TAG)
                .build(),
        )
        // Replace any pending trigger so it picks up the current constraints.
        wm.cancelAllWorkByTag(TRIGGER_TAG)
        // Must follow the cancel above, or the new trigger would be cancelled along with the old
        // ones.
        scheduleTrigger(context, vault)
    }

    fun syncNow(context: Context) {
        val req = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            // Expedited, falling back to a regular job when out of quota.
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setInputData(workDataOf(BackupWorker.KEY_MANUAL to true))
            .addTag(TAG)
            .build()
        // KEEP ignores repeat taps while a manual job is still pending or running, so at most one
        // runs at a time.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(MANUAL, ExistingWorkPolicy.KEEP, req)
    }

    /** Cancels every job carrying [TAG]. */
    fun cancelAll(context: Context) {
        // This also cancels manual and trigger jobs, since every job here carries TAG.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
    }

    /**
     * Re-arms the content trigger if no trigger job is still pending or running.
     */
    suspend fun ensureTrigger(context: Context, vault: KeyVault) {
        if (!vault.backupEnabled) return
        // first() takes the current snapshot only. all() on an empty list is true, so having no
        // trigger jobs also re-arms.
        val alive = WorkManager.getInstance(context).getWorkInfosByTagFlow(TRIGGER_TAG).first()
        // No trigger jobs, or only finished ones: schedule a new one.
        if (alive.all { it.state.isFinished }) scheduleTrigger(context, vault)
    }

    /**
     * Enqueues a one-time backup job that runs when image rows in MediaStore change.
     */
    fun scheduleTrigger(context: Context, vault: KeyVault) {
        // The prerequisites that apply checks, so a run ending after a logout does not re-arm.
        if (!canBackUp(vault)) return
        // A one-time job fires at most once, so after it runs it must be re-armed through
        // ensureTrigger. Descendant matching covers the per-image URIs under the collection.
        val req = OneTimeWorkRequestBuilder<BackupWorker>()
            .setConstraints(
                Constraints.Builder()
                    // Honour the Wi-Fi-only setting.
                    .setRequiredNetworkType(
                        if (vault.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
                    )
                    .setRequiresCharging(vault.chargingOnly)
                    .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                    // Debounce: a burst of image writes should schedule one
                    // backup pass, not one per file.
                    .setTriggerContentUpdateDelay(
                        10L,
                        TimeUnit.SECONDS,
                    )
                    .build(),
            )
            .setInputData(workDataOf(BackupWorker.KEY_TRIGGERED to true))
            .addTag(TAG)
            // Lets [ensureTrigger] find trigger jobs exactly.
            .addTag(TRIGGER_TAG)
            .build()
        WorkManager.getInstance(context).enqueue(req)
    }

    /** Backup is on, and a signed-in session holds the master key to encrypt with. */
    private fun canBackUp(vault: KeyVault) =
        vault.backupEnabled && vault.masterKey != null && vault.refreshToken != null

    /**
     * Mirrors the network and charging rules built inline in scheduleTrigger; keep both in step.
     */
    private fun constraints(vault: KeyVault) = Constraints.Builder()
        .setRequiredNetworkType(if (vault.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .setRequiresCharging(vault.chargingOnly)
        .build()
}
