package com.example.photovault.data

/** A decrypted subfolder entry to show in the browser. */
data class FolderItem(val id: Long, val name: String, val folderCount: Int, val imageCount: Int)
