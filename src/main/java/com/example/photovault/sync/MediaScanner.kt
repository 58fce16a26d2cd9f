/*
 * Finds gallery images to back up through MediaStore, and works out which permissions that needs
 * on the running API level. backupPermissions is the set requested together, while hasPermission
 * checks only the read permission. query turns each matching cursor row into a LocalPhoto with a
 * content URI built from its row id. originalUri is then applied per photo to read its unredacted
 * bytes.
 */
package com.example.photovault.sync

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.ContextCompat

/**
 * Queries MediaStore for backup candidates.
 */
object MediaScanner {

    /**
     * API 33+ splits storage access by media type, so images need READ_MEDIA_IMAGES; older
     * releases use the broad storage permission.
     */
    val readPermission: String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * What turning backup on asks for in one request: the photos, their original location (API
     * 29+, see [originalUri]) and BackupWorker's progress notification (API 33+).
     */
    val backupPermissions: Array<String> = listOfNotNull(
        readPermission,
        Manifest.permission.ACCESS_MEDIA_LOCATION.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q },
        Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
    ).toTypedArray()

    /**
     * A true result says nothing about ACCESS_MEDIA_LOCATION, so originalUri may still return the
     * plain URI.
     */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, readPermission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Upgrades a MediaStore image URI to return the original bytes, including
     * the original EXIF location, when ACCESS_MEDIA_LOCATION is granted on
     * API 29+. Otherwise the plain URI is returned.
     */
    fun originalUri(context: Context, photo: LocalPhoto): Uri = if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    ) MediaStore.setRequireOriginal(photo.uri) else photo.uri

    /**
     * Returns the oldest DATE_ADDED first, and an empty list when the resolver returns no cursor.
     */
    fun query(context: Context, cameraOnly: Boolean): List<LocalPhoto> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
        )

        val selection = buildString {
            // Excludes rows whose reported size is zero.
            append("${MediaStore.Images.Media.SIZE} > 0")
            if (cameraOnly) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    append(" AND ${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?")
                } else {
                    // Pre-29 has no RELATIVE_PATH column; filter on the file path instead.
                    append(" AND ${MediaStore.Images.Media.DATA} LIKE ?")
                }
            }
        }
        // Must stay in step with the placeholder above: null when no ? was appended. For example,
        // RELATIVE_PATH "DCIM/Camera/" matches "DCIM/%", and a pre-29 path
        // "/storage/emulated/0/DCIM/Camera/a.jpg" matches "%/DCIM/%".
        val args = when {
            !cameraOnly -> null
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf("DCIM/%")
            else -> arrayOf("%/DCIM/%")
        }

        val out = mutableListOf<LocalPhoto>()
        context.contentResolver.query(
            collection,
            projection,
            selection,
            args,
            "${MediaStore.Images.Media.DATE_ADDED} ASC",
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val dateCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            while (c.moveToNext()) {
                // Rows with a null MIME type are skipped rather than guessed.
                val mime = c.getString(mimeCol) ?: continue
                // Images only; skip rows with any other MIME type.
                if (!mime.startsWith("image/")) continue
                val id = c.getLong(idCol)
                // DATE_MODIFIED is in seconds, so 1700000000 becomes 1700000000000 millis. A
                // missing name falls back to the id, so id 42 gets "IMG_42".
                out += LocalPhoto(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    name = c.getString(nameCol) ?: "IMG_$id",
                    mimeType = mime,
                    size = c.getLong(sizeCol),
                    lastModified = c.getLong(dateCol) * 1000L,
                )
            }
        }
        return out
    }
}
