/*
 * Decodes encoded image bytes into upright, downsampled bitmaps and builds small WebP thumbnails
 * from them. decode reads only the bounds, picks a power-of-two sample size, decodes, then reads
 * the EXIF orientation from the same bytes and redraws the bitmap through a matching matrix.
 * thumbnail builds on decode, scales the result to fit THUMB_SIZE and compresses it. Each
 * intermediate bitmap is recycled once a successor replaces it, so callers own only the bitmap or
 * bytes that are returned.
 */
package com.example.photovault.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/** Bitmap helpers: subsampled decoding and EXIF orientation baking. */
object Bitmaps {

    /** Decode [bytes], subsampled by powers of two while the longer side stays at
     * least [maxDim], with the EXIF orientation baked in. Null if the bytes are not
     * a decodable image. */
    fun decode(bytes: ByteArray, maxDim: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds pass that finds no image leaves the sizes non-positive, so the method returns
        // null before the full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Example: a 4000x3000 image with maxDim 256 gives 2000, 1000 and 500, all at least 256,
        // then 250, so sample stops at 8.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        return applyOrientation(bitmap, orientation(bytes))
    }

    /** A small upright WebP thumbnail, at most [THUMB_SIZE] pixels on its longer edge. */
    fun thumbnail(bytes: ByteArray): ByteArray? {
        val source = decode(bytes, THUMB_SIZE) ?: return null
        // Capping at 1 keeps images that are already small from being enlarged; a 500x375 source
        // scales by 0.512 to 256x192.
        val scale = minOf(1f, THUMB_SIZE.toFloat() / max(source.width, source.height))
        val scaled = Bitmap.createScaledBitmap(
            source,
            max(1, (source.width * scale).roundToInt()),
            max(1, (source.height * scale).roundToInt()),
            true,
        )
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        val out = ByteArrayOutputStream()
        val ok = scaled.compress(format, 80, out)
        // createScaledBitmap can return the source itself, so the identity check prevents
        // recycling the same bitmap twice.
        if (scaled !== source) scaled.recycle()
        source.recycle()
        return if (ok) out.toByteArray() else null
    }

    /**
     * Unreadable or missing EXIF falls back to NORMAL, which leaves the bitmap untouched.
     */
    private fun orientation(bytes: ByteArray): Int = try {
        ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (_: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    private fun applyOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose is a 90-degree rotation followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f); matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f); matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The decoded bitmap is recycled only when createBitmap produced a new one.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    /** Longest thumbnail edge in pixels. */
    const val THUMB_SIZE = 256
}
