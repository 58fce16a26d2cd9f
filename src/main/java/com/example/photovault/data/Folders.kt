/*
 * Loads a folder listing from the API, decrypts the metadata of the folder, its breadcrumb path,
 * subfolders and images with the vault's master key, and caches the resulting view by id.
 * Decryption runs on the default dispatcher, off the caller's thread. A folder without a parent or
 * without encrypted metadata is named Root. Entries that fail to decrypt or parse get placeholder
 * names instead of failing the whole load. The key is checked only after the network call, so a
 * locked vault still costs one request before SessionExpiredException.
 */
package com.example.photovault.data

import com.example.photovault.crypto.KeyVault
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.ApiClient
import com.example.photovault.net.Folder
import com.example.photovault.net.FolderMeta
import com.example.photovault.net.ImageMeta
import com.example.photovault.net.SessionExpiredException
import com.example.photovault.net.appJson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a folder from the server and decrypts its names/metadata with the
 * vault's master key. Keeps an in-memory cache of loaded folders.
 */
class Folders(private val api: ApiClient, private val vault: KeyVault) {

    private val cache = ConcurrentHashMap<Long, FolderView>()

    companion object {
        /** Sentinel id meaning "load the root". */
        const val ROOT = -1L
    }

    fun cached(id: Long): FolderView? = cache[id]

    /** Load a folder from the network (or the root when id == [ROOT]), decrypting it. */
    suspend fun load(id: Long): FolderView {
        // ROOT is sent as null; any other id is passed through as is.
        val dto = api.folder(id.takeIf { it != ROOT })
        val key = vault.masterKey ?: throw SessionExpiredException()

        val view = withContext(Dispatchers.Default) {
            val folderMeta = folderMeta(key, dto.folder)
            FolderView(
                id = dto.folder.id,
                isRoot = dto.folder.parentId == null,
                name = folderMeta.name,
                description = folderMeta.description,
                path = dto.path.map { item(key, it) },
                folders = dto.folders.map { item(key, it) },
                images = dto.images.map { summary ->
                    val meta = try {
                        appJson.decodeFromString<ImageMeta>(
                            VaultCrypto.decryptJson(key, summary.encMeta, VaultCrypto.imageMetaAad(summary.id)),
                        )
                    } catch (_: Exception) {
                        // Falls back to the server-reported size, so an unreadable entry still
                        // shows its size.
                        ImageMeta("(unreadable image)", "", summary.size)
                    }
                    ImageItem(
                        summary.id, meta.name, meta.type, meta.size,
                        summary.hasThumb, summary.createdAt, meta.lastModified,
                    )
                },
            )
        }
        // Stored under both the requested and the real id, so load(-1) returning folder 7 fills
        // keys -1 and 7, and cached(7) finds it too.
        cache[id] = view
        cache[view.id] = view
        return view
    }

    fun clear() = cache.clear()

    private fun item(key: ByteArray, folder: Folder): FolderItem {
        val meta = folderMeta(key, folder)
        return FolderItem(folder.id, meta.name, folder.folderCount, folder.imageCount)
    }

    private fun folderMeta(key: ByteArray, folder: Folder): FolderMeta {
        val enc = folder.encMeta
        // Such a folder is shown as Root without any decryption attempt.
        return if (folder.parentId == null || enc == null) {
            FolderMeta("Root")
        } else try {
            appJson.decodeFromString(
                FolderMeta.serializer(),
                VaultCrypto.decryptJson(key, enc, VaultCrypto.FOLDER_META_AAD),
            )
        } catch (_: Exception) {
            FolderMeta("(unreadable folder)")
        }
    }
}
