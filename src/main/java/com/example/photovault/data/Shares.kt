package com.example.photovault.data

import android.graphics.Bitmap
import com.example.photovault.crypto.KeyVault
import com.example.photovault.crypto.ShareCrypto
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.image.Bitmaps
import com.example.photovault.image.LocationRemover
import com.example.photovault.net.ApiClient
import com.example.photovault.net.CreateShareRequest
import com.example.photovault.net.SessionExpiredException
import com.example.photovault.net.ShareItemMeta
import com.example.photovault.net.ShareOwnerMeta
import com.example.photovault.net.SharePublicMeta
import com.example.photovault.net.ShareQuota
import com.example.photovault.net.ShareSummary
import com.example.photovault.net.appJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Share-link lifecycle: create (client-side strip → encrypt → upload),
 * list (with local metadata decryption) and revoke.
 *
 * The link secret and the content key are generated locally; the server only
 * receives them inside the owner metadata encrypted with the master key.
 * What else reaches the server: ciphertext, a password proof, the wrapped
 * content key and whether a password is set.
 *
 * Location-strip rule: a file whose bytes cannot be cleaned is never shared.
 */
class Shares(
    private val api: ApiClient,
    private val vault: KeyVault,
    private val folders: Folders,
) {
    /**
     * A missing master key means the vault is locked, and it is reported as an expired session.
     */
    private fun masterKey(): ByteArray = vault.masterKey ?: throw SessionExpiredException()
    private fun serverUrl(): String = vault.serverUrl ?: throw SessionExpiredException()

    // ------------------- source selection -------------------

    /**
     * Recursive expansion of a folder into a list of share sources; each image
     * keeps the relative path of the subfolder it came from.
     */
    suspend fun folderSources(folderId: Long, path: String = ""): List<ShareSource> {
        val view = folders.load(folderId)
        val result = ArrayList<ShareSource>()
        view.images.forEach { result.add(ShareSource(it, path)) }
        view.folders.forEach { sub ->
            val subPath = if (path.isEmpty()) sub.name else "$path/${sub.name}"
            result.addAll(folderSources(sub.id, subPath))
        }
        return result
    }

    // ------------------- creating -------------------

    /**
     * Creates the share as a whole. onProgress — status text for the UI.
     *
     * Every image is decrypted, stripped of location data and re-encrypted in memory.
     *
     * Any failure after the share was created on the server deletes that share again.
     */
    suspend fun create(
        title: String,
        sources: List<ShareSource>,
        expiresInDays: Int?,
        password: String?,
        onProgress: (String) -> Unit,
    ): CreatedShare {
        // Checked before any server call, so an empty selection never creates a share.
        require(sources.isNotEmpty()) { "There are no images to share" }
        val mk = masterKey()
        val shareId = UUID.randomUUID().toString()
        // All secrets are generated here, in memory.
        val linkSecret = ShareCrypto.newLinkSecret()
        val contentKey = ShareCrypto.newContentKey()

        onProgress(if (password.isNullOrEmpty()) "Creating the link…" else "Securing the link with the password…")
        // Key derivation runs off the caller's dispatcher because it may be CPU-heavy when a
        // password is set.
        val keys = withContext(Dispatchers.Default) {
            ShareCrypto.deriveShareKeys(linkSecret, shareId, password)
        }
        val ownerMeta = ShareOwnerMeta(
            title = title,
            linkSecret = ShareCrypto.toBase64Url(linkSecret),
            contentKey = VaultCrypto.toBase64(contentKey),
        )
        val encOwnerMeta = VaultCrypto.encryptJson(
            mk, appJson.encodeToString(ShareOwnerMeta.serializer(), ownerMeta),
            ShareCrypto.shareOwnerMetaAad(shareId),
        )
        val encPublicMeta = VaultCrypto.encryptJson(
            contentKey,
            appJson.encodeToString(SharePublicMeta.serializer(), SharePublicMeta(title)),
            ShareCrypto.sharePublicMetaAad(shareId),
        )
        val req = CreateShareRequest(
            id = shareId,
            encOwnerMeta = encOwnerMeta,
            encPublicMeta = encPublicMeta,
            wrappedKey = ShareCrypto.wrapContentKey(keys.wrapKey, contentKey, shareId),
            proofHash = keys.proofHash,
            hasPassword = !password.isNullOrEmpty(),
            expiresInDays = expiresInDays,
        )
        // From here on the share exists on the server, so every later failure must reach the catch
        // that deletes it.
        api.createShare(req) // the share exists on the server before any item is uploaded

        try {
            var done = 0
            val skipped = ArrayList<String>()
            for ((index, src) in sources.withIndex()) {
                val item = src.image
                // The index is shown 1-based, for example "3/10".
                onProgress("Encrypting and uploading ${index + 1}/${sources.size}: ${item.name}…")
                val blob = api.imageBytes(item.id)
                val plain = VaultCrypto.decrypt(mk, blob, VaultCrypto.imageBlobAad(item.id))
                val clean = withContext(Dispatchers.Default) { withoutLocation(plain, item) }
                if (clean == null) {
                    // No byte can be cleaned — this file remains only in the vault, unshared.
                    skipped.add(item.name)
                    continue
                }
                // A fresh id per item, so the same image shared twice still gets distinct AAD.
                val itemId = UUID.randomUUID().toString()
                val itemMeta = ShareItemMeta(
                    name = clean.name, type = clean.type,
                    size = clean.bytes.size.toLong(), path = src.path,
                )
                val encBlob = withContext(Dispatchers.Default) {
                    // The AAD binds the ciphertext to this share and item id, so a blob cannot be
                    // swapped onto another item.
                    VaultCrypto.encrypt(contentKey, clean.bytes, ShareCrypto.shareItemBlobAad(shareId, itemId))
                }
                val encItemMeta = VaultCrypto.encryptJson(
                    contentKey, appJson.encodeToString(ShareItemMeta.serializer(), itemMeta),
                    ShareCrypto.shareItemMetaAad(shareId, itemId),
                )
                // The source image id is sealed with the master key, so only the owner can map a
                // shared item back to its vault image. The AAD ties it to this share and item.
                val encSource = VaultCrypto.encryptJson(
                    mk, appJson.encodeToString(String.serializer(), item.id),
                    ShareCrypto.shareItemSourceAad(shareId, itemId),
                )
                api.uploadShareItem(shareId, itemId, encBlob, encItemMeta, encSource)

                if (item.hasThumb) {
                    runCatching {
                        val tBlob = api.thumbBytes(item.id)
                        val tPlain = VaultCrypto.decrypt(mk, tBlob, VaultCrypto.imageThumbAad(item.id))
                        val encThumb = VaultCrypto.encrypt(
                            contentKey, tPlain, ShareCrypto.shareItemThumbAad(shareId, itemId),
                        )
                        api.putShareThumb(shareId, itemId, encThumb)
                    }.onFailure { if (it is CancellationException) throw it }
                }
                done++
            }
            // Reached only when every source was skipped for location data.
            if (done == 0) {
                // Nothing was uploaded: the share is not published and the catch below deletes it.
                throw IllegalStateException(
                    "No images could be shared (location data could not be removed from "
                        + skipped.joinToString() + ")",
                )
            }
            // Publishing happens only after at least one item uploaded; a share with zero items is
            // never published.
            api.publishShare(shareId)
            val url = ShareCrypto.shareUrl(serverUrl(), shareId, linkSecret)
            return CreatedShare(url = url, shared = done, skipped = skipped)
        } catch (e: Throwable) {
            // Runs even if the caller was cancelled, so the server-side share is still removed. A
            // failed delete is swallowed so the original error is the one rethrown.
            withContext(NonCancellable) {
                runCatching { api.deleteShare(shareId) } // do not leave a half-assembled link
            }
            throw e
        }
    }

    // ------------------- management -------------------

    /** The owner's links view: metadata from the vault + quota. */
    suspend fun list(): Pair<List<ShareLink>, ShareQuota> {
        val mk = masterKey()
        val base = serverUrl()
        val listed = api.shares()
        val links = withContext(Dispatchers.Default) {
            listed.shares.map { s ->
                try {
                    val meta = appJson.decodeFromString(
                        ShareOwnerMeta.serializer(),
                        VaultCrypto.decryptJson(mk, s.encOwnerMeta, ShareCrypto.shareOwnerMetaAad(s.id)),
                    )
                    ShareLink(
                        summary = s, title = meta.title,
                        url = ShareCrypto.shareUrl(base, s.id, ShareCrypto.fromBase64Url(meta.linkSecret)),
                    )
                } catch (e: Exception) {
                    // A damaged metadata entry must not hide the rest of the list.
                    ShareLink(summary = s, title = "(unreadable link)", url = null)
                }
            }
        }
        return links to listed.quota
    }

    suspend fun setExpiry(shareId: String, days: Int?): ShareSummary {
        return api.setShareExpiry(shareId, days)
    }

    suspend fun delete(shareId: String) {
        api.deleteShare(shareId)
    }

    // ------------------- metadata stripping -------------------

    private class Clean(val bytes: ByteArray, val name: String, val type: String)

    /**
     * Returns null only when the location can't be removed and the bytes can't be re-encoded
     * either.
     */
    private fun withoutLocation(bytes: ByteArray, image: ImageItem): Clean? {
        // Preferred path: remove the location data from the original bytes.
        LocationRemover.removeLocation(bytes)?.let {
            return Clean(it, image.name, image.type)
        }
        // Otherwise re-encode to JPEG, which drops the metadata.
        // If even decoding fails, the image is not shared.
        val bmp = Bitmaps.decode(bytes, REENCODE_MAX_DIM) ?: return null
        return try {
            val out = ByteArrayOutputStream()
            // If compress fails, the image is treated as uncleanable and skipped.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 92, out)) return null
            // "a.b.png" becomes "a.b.jpg"; a name with no dot, like "photo", becomes "photo.jpg".
            Clean(out.toByteArray(), image.name.substringBeforeLast('.') + ".jpg", "image/jpeg")
        } finally {
            // The bitmap is freed on every exit, including the early return after a failed
            // compress.
            bmp.recycle()
        }
    }

    private companion object {
        // Size limit passed to the decoder when re-encoding.
        const val REENCODE_MAX_DIM = 4096
    }
}
