package com.example.photovault.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.photovault.App
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.data.UploadedMedia
import com.example.photovault.image.Bitmaps
import com.example.photovault.net.ApiException
import com.example.photovault.net.FolderMeta
import com.example.photovault.net.ImageMeta
import com.example.photovault.net.SessionExpiredException
import com.example.photovault.net.appJson
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Uploads photos from the device to the server, client-side encrypted.
 *
 * The MediaStore scan decides *what* to consider; the local upload ledger
 * decides *what we already sent* (keyed by the OS media id), so re-runs only
 * ever pick up the diff.
 */
class BackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val graph = (context.applicationContext as App).graph

    /**
     * The default notification has total 0, so it shows the indeterminate "Preparing…" state.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(0, 0)

    override suspend fun doWork(): Result {
        val manual = inputData.getBoolean(KEY_MANUAL, false)
        // Every run, including early bails and failures, re-arms the
        // content-change trigger unless the worker was stopped.
        return try {
        // A concurrent run waits here, then rescans and finds only files the first run did not
        // record.
        when {
            // Scheduled runs respect the master toggle.
            !manual && !graph.vault.backupEnabled -> Result.success()
            // Without media permission there is nothing to read.
            !MediaScanner.hasPermission(applicationContext) -> Result.success()
            else -> runLock.withLock { backup() }
        }
        } finally {
            if (!isStopped) {
                if (inputData.getBoolean(KEY_TRIGGERED, false)) {
                    SyncScheduler.scheduleTrigger(applicationContext, graph.vault)
                } else {
                    SyncScheduler.ensureTrigger(applicationContext, graph.vault)
                }
            }
        }
    }

    private suspend fun backup(): Result {
        val vault = graph.vault
        // Vault locked: no master key to encrypt with, so nothing to do.
        val key = vault.masterKey ?: return Result.success()
        // No signed-in user: nothing to back up.
        val userId = vault.userId ?: return Result.success()

        val ledger = graph.db.uploads()
        // A hash set keeps each per-file membership check constant-time.
        val done = ledger.uploadedIds(userId).toHashSet()

        val pending = MediaScanner.query(applicationContext, vault.cameraOnly)
            .filterNot { it.id in done }
        // Returning here avoids the foreground notification and folder lookup when nothing is new.
        if (pending.isEmpty()) return Result.success()

        // If the first setForeground is refused, progressGiven stays false so later files don't
        // retry it.
        val progressGiven = try {
            setForeground(foregroundInfo(0, pending.size))
            true
        } catch (e: IllegalStateException) {
            // Foreground was refused; carry on without the notification.
            false
        }

        return try {
            // This is a var because a 404 on upload replaces it with a freshly resolved folder.
            var folderId = vault.backupFolderId(userId)
                ?: createBackupFolder(key, userId)

            // The return inside this inline lambda leaves backup() itself. A stopped run still
            // reports success, and the next run picks up the unsent files because only completed
            // uploads are in the ledger.
            pending.forEachIndexed { index, media ->
                if (isStopped) return Result.success()
                // done is the index of the file about to be handled, so skipped files count too.
                // With 3 pending, the third file reports done=2, total=3.
                setProgress(workDataOf(PROGRESS_DONE to index, PROGRESS_TOTAL to pending.size))
                if (progressGiven) {
                    try {
                        setForeground(foregroundInfo(index, pending.size))
                    } catch (e: IllegalStateException) {
                        // The progress notification is best-effort.
                    }
                }
                // The MediaStore size is checked first so oversized files are never read into
                // memory; the whole file is held as one byte array.
                if (media.size > MAX_UPLOAD_BYTES) return@forEachIndexed
                // Reads that throw (file vanished / revoked) skip rather
                // than abort: one file must not block the rest.
                val bytes = try {
                    val uri = MediaScanner.originalUri(applicationContext, media)
                    applicationContext.contentResolver.openInputStream(uri)
                        ?.use { it.readBytes() }
                } catch (e: IOException) {
                    null
                } catch (e: SecurityException) {
                    null
                } ?: return@forEachIndexed
                // Re-check the limit against the bytes actually read.
                if (bytes.size > MAX_UPLOAD_BYTES) return@forEachIndexed

                // A fresh id is drawn per attempt, before encryption, because the metadata and
                // blob are each encrypted with associated data derived from it.
                val imageId = UUID.randomUUID().toString()
                val meta = ImageMeta(
                    media.name,
                    media.mimeType,
                    bytes.size.toLong(),
                    media.lastModified,
                )
                val encMeta = VaultCrypto.encryptJson(
                    key, appJson.encodeToString(meta), VaultCrypto.imageMetaAad(imageId),
                )
                val blob = VaultCrypto.encrypt(key, bytes, VaultCrypto.imageBlobAad(imageId))
                try {
                    graph.api.uploadImage(folderId, imageId, blob, encMeta)
                } catch (e: ApiException) {
                    when (e.status) {
                        // This branch must come before the 400..499 range, because when takes the
                        // first match.
                        404 -> {
                            // The cached backup folder is gone: resolve it
                            // again and retry this file once.
                            folderId = createBackupFolder(key, userId)
                            // This retry sits outside the inner catch, so a second failure goes to
                            // the outer handlers and ends the run.
                            graph.api.uploadImage(folderId, imageId, blob, encMeta)
                        }
                        in 400..499 -> return@forEachIndexed // server-rejected: skip this file
                        else -> throw e // anything else → outer catch → Result.retry()
                    }
                }
                // Record only after the blob request succeeded; the thumbnail
                // is best-effort and must not make the file upload again.
                ledger.insert(UploadedMedia(userId, media.id, imageId, System.currentTimeMillis()))
                uploadThumbnail(key, imageId, bytes)
            }
            Result.success()
        } catch (e: SessionExpiredException) {
            Result.failure()
        } catch (e: ApiException) {
            Result.retry()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    /** Small encrypted grid tile; any failure skips it (best-effort). */
    private suspend fun uploadThumbnail(key: ByteArray, imageId: String, bytes: ByteArray) {
        try {
            val thumb = Bitmaps.thumbnail(bytes) ?: return
            graph.api.putThumb(imageId, VaultCrypto.encrypt(key, thumb, VaultCrypto.imageThumbAad(imageId)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The thumbnail is best-effort.
        }
    }

    /**
     * Resolves (creating if absent) the root-level backup folder and persists
     * its id for this user's future runs. An existing root folder with the
     * same name is adopted rather than duplicated.
     */
    private suspend fun createBackupFolder(key: ByteArray, userId: Int): Long {
        // The name includes the device model, so two devices with the same model resolve to the
        // same folder.
        val name = "Phone backup – ${Build.MODEL}"
        val api = graph.api
        val root = api.folder(null)
        // Folders whose metadata is missing, fails to decrypt or fails to parse count as
        // non-matching rather than aborting the run.
        val existing = root.folders.firstOrNull { folder ->
            val encMeta = folder.encMeta
            encMeta != null && try {
                appJson.decodeFromString<FolderMeta>(
                    VaultCrypto.decryptJson(key, encMeta, VaultCrypto.FOLDER_META_AAD),
                ).name == name
            } catch (e: Exception) {
                false
            }
        }
        // A new folder is created under the id of the root listing just fetched.
        val id = existing?.id ?: api.createFolder(
            root.folder.id,
            VaultCrypto.encryptJson(
                key,
                appJson.encodeToString(FolderMeta(name, "Photos backed up from the Android app")),
                VaultCrypto.FOLDER_META_AAD,
            ),
        ).id
        // Persisted whether adopted or created, so later runs skip the root scan.
        graph.vault.setBackupFolderId(userId, id)
        return id
    }

    private fun foregroundInfo(done: Int, total: Int): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not duplicate it, so this is repeated on
        // every update.
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Photo backup", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Backing up photos")
            .setContentText(if (total > 0) "$done of $total" else "Preparing…")
            .setProgress(total, done, total == 0)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // On API 29+ the foreground service is declared as dataSync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val KEY_MANUAL = "manual"

        /** Marks a run fired by the content trigger; such runs re-arm it
         *  via scheduleTrigger. */
        const val KEY_TRIGGERED = "triggered"

        /** Largest file the worker reads and uploads. */
        private const val MAX_UPLOAD_BYTES = 26214336L

        const val PROGRESS_DONE = "done"
        const val PROGRESS_TOTAL = "total"

        private const val CHANNEL_ID = "backup"
        private const val NOTIFICATION_ID = 1

        /** Serializes backup runs in this process. */
        private val runLock = Mutex()
    }
}
