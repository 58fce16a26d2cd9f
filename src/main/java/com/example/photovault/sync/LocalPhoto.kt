package com.example.photovault.sync

import android.net.Uri

/** A photo found in the gallery that is a backup candidate. */
data class LocalPhoto(
    val id: Long,
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val size: Long,
    val lastModified: Long, // epoch millis
)
