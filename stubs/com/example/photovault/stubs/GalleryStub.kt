/**
 * A stand-in for the phone's photo gallery, which Robolectric lacks: a ContentProvider for
 * MediaStore's authority that answers MediaScanner's images query from the image files under a
 * folder its caller names, and opens those files. A file's folder below that one is its
 * RELATIVE_PATH, so "DCIM/Camera/a.jpg" is a camera photo.
 */
package com.example.photovault.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class GalleryStub : ContentProvider() {

    lateinit var folder: File
    // Ids are handed out in the order files are first seen, as MediaStore counts rows added.
    private val ids = LinkedHashMap<String, Long>()

    override fun onCreate() = true

    private fun photos(): List<Pair<Long, File>> = synchronized(ids) {
        folder.walkTopDown().filter { it.isFile }.sortedBy { it.lastModified() }.toList()
            .map { (ids.getOrPut(it.relativeTo(folder).path) { ids.size + 1L }) to it }
            .sortedBy { it.first }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // MediaScanner asks for a size above zero and, for camera photos only, a path LIKE ?.
        val like = selectionArgs?.firstOrNull()?.takeIf { selection.orEmpty().contains("LIKE ?") }
            ?.let { Regex(Regex.escape(it).replace("%", "\\E.*\\Q")) }
        val columns = projection ?: arrayOf(MediaStore.Images.Media._ID)
        val cursor = MatrixCursor(columns)
        for ((id, file) in photos()) {
            val relativePath = file.parentFile!!.relativeTo(folder).path.let { if (it.isEmpty()) "" else "$it/" }
            if (file.length() <= 0 || (like != null && !like.matches(relativePath))) continue
            val values = mapOf(
                MediaStore.Images.Media._ID to id,
                MediaStore.Images.Media.DISPLAY_NAME to file.name,
                MediaStore.Images.Media.MIME_TYPE to mimeType(file),
                MediaStore.Images.Media.SIZE to file.length(),
                MediaStore.Images.Media.DATE_MODIFIED to file.lastModified() / 1000,
                MediaStore.Images.Media.RELATIVE_PATH to relativePath,
            )
            cursor.addRow(columns.map { values[it] })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val file = photos().firstOrNull { it.first == id }?.second ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    private fun mimeType(file: File) = when (file.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "application/octet-stream"
    }

    companion object {
        /** Registers the gallery for MediaStore's authority, serving the files under [folder]. */
        fun register(folder: File): GalleryStub =
            Robolectric.buildContentProvider(GalleryStub::class.java)
                .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
                .get()
                .also { it.folder = folder }
    }
}
