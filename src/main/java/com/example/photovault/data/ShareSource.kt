package com.example.photovault.data

/** A shareable photo: the gallery entry plus its path. */
data class ShareSource(val image: ImageItem, val path: String = "")
