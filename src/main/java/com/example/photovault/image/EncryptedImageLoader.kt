package com.example.photovault.image

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.photovault.crypto.KeyVault
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Loads, decrypts and memory-caches vault images.
 *
 * Concurrency is bounded separately for thumbnails and full images.
 */
class EncryptedImageLoader(private val api: ApiClient, private val vault: KeyVault) {

    private val thumbs = LruCache<String, ImageBitmap>(400)

    /** Full-resolution cache, bounded by total memory rather than count. */
    private val full = object : LruCache<String, ImageBitmap>(
        (Runtime.getRuntime().maxMemory() / 6).toInt()
    ) {
        // Sizes are in bytes, so the limit is a byte budget: with a 512 MiB heap it is about 89
        // MB, which holds one 4000×3000 bitmap at 4 bytes per pixel (48 MB) but not two.
        override fun sizeOf(key: String, value: ImageBitmap): Int =
            value.asAndroidBitmap().byteCount
    }

    /** Decrypted image-blob metadata. */
    private val infos = LruCache<String, PhotoInfo>(500)

    private val thumbLimit = Semaphore(4)
    private val fullLimit = Semaphore(2)

    /** Counts [clear] calls, so a load that was running across one caches nothing. */
    @Volatile
    private var generation = 0

    fun cachedThumb(id: String): ImageBitmap? = thumbs[id]
    fun cachedFull(id: String): ImageBitmap? = full[id]
    fun cachedInfo(id: String): PhotoInfo? = infos[id]

    suspend fun thumb(id: String): ImageBitmap? {
        thumbs[id]?.let { return it }
        return thumbLimit.withPermit {
            // Check again after getting the permit, since a caller that held it may have cached
            // this id meanwhile; this avoids a second fetch and decrypt.
            thumbs[id]?.let { return@withPermit it }
            val started = generation
            val bmp = load(id, Bitmaps.THUMB_SIZE, VaultCrypto.imageThumbAad(id), { api.thumbBytes(id) })
            if (bmp != null) keep(thumbs, id, bmp, started)
            bmp
        }
    }

    suspend fun full(id: String, maxDim: Int): ImageBitmap? {
        full[id]?.let { return it }
        return fullLimit.withPermit {
            full[id]?.let { return@withPermit it }
            val started = generation
            val bmp = load(id, maxDim, VaultCrypto.imageBlobAad(id), { api.imageBytes(id) }) { plain ->
                if (infos[id] == null) {
                    // A metadata parse failure is dropped so the image still loads.
                    runCatching { PhotoInfo.read(plain) }.onSuccess { keep(infos, id, it, started) }
                }
            }
            if (bmp != null) keep(full, id, bmp, started)
            bmp
        }
    }

    /**
     * Decrypted blob metadata; fetches + decrypts the full image if not cached.
     * Returns null on failure or when the vault is locked; cancellation is rethrown.
     */
    suspend fun info(id: String): PhotoInfo? {
        infos[id]?.let { return it }
        // Shares the full-image permits because it downloads the same blob, so at most two full
        // blobs are fetched at once.
        return fullLimit.withPermit {
            infos[id]?.let { return@withPermit it }
            val started = generation
            try {
                val enc = api.imageBytes(id)
                val key = vault.masterKey ?: return@withPermit null
                val parsed = withContext(Dispatchers.Default) {
                    PhotoInfo.read(VaultCrypto.decrypt(key, enc, VaultCrypto.imageBlobAad(id)))
                }
                keep(infos, id, parsed, started)
                parsed
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Drops every decrypted bitmap and metadata entry held in memory, and what a load that is
     * running now would add.
     */
    @Synchronized
    fun clear() { generation++; thumbs.evictAll(); full.evictAll(); infos.evictAll() }

    /** Caches [value] unless [clear] ran since the load read [started]. */
    @Synchronized
    private fun <V> keep(cache: LruCache<String, V>, id: String, value: V, started: Int) {
        if (started == generation) cache.put(id, value)
    }

    /**
     * Fetches encrypted bytes, decrypts them and decodes the pixels.
     *
     * Returns null when any step fails or when the vault has no master key.
     * Cancellation is never swallowed.
     */
    private suspend fun load(
        @Suppress("UNUSED_PARAMETER") id: String,
        maxDim: Int,
        aad: String,
        fetch: suspend () -> ByteArray,
        inspect: (ByteArray) -> Unit = {},
    ): ImageBitmap? = try {
        val enc = fetch()
        val key = vault.masterKey ?: return null
        // Decryption and decoding run off the caller's dispatcher.
        withContext(Dispatchers.Default) {
            val plain = VaultCrypto.decrypt(key, enc, aad)
            inspect(plain)
            Bitmaps.decode(plain, maxDim)?.asImageBitmap()
        }
    } catch (c: CancellationException) {
        throw c
    } catch (_: Exception) {
        null
    }
}
