/*
 * Binds one folder to an open callback, so invoking it passes that folder's id.
 */
package com.example.photovault.ui

import com.example.photovault.data.FolderItem

/** Open-folder callback for one [folder]. */
private class OpenFolderAction(
    private val onOpenFolder: (Long) -> Unit,
    private val folder: FolderItem,
) : () -> Unit {
    override fun invoke() {
        onOpenFolder(folder.id)
    }
}
