package com.example.photovault.image

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream

/** What the viewer's info sheet shows of a decrypted photo: its size and its EXIF details. */
class PhotoInfo(
    val width: Int,
    val height: Int,
    val hasExif: Boolean,
    /** EXIF local time, "yyyy:MM:dd HH:mm:ss"; [offset] is its UTC offset, such as "+02:00". */
    val taken: String?,
    val offset: String?,
    val make: String?,
    val model: String?,
    val lens: String?,
    val focalLength: Double?,
    val focalLength35: Int?,
    val fNumber: Double?,
    val exposureTime: Double?,
    val iso: Int?,
    val flash: Boolean?,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
) {
    companion object {
        fun read(bytes: ByteArray): PhotoInfo {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            fun text(tag: String) = exif.getAttribute(tag)?.trim()?.takeIf { it.isNotEmpty() }
            // Absent numbers read as the -1 default and become null.
            fun number(tag: String) = exif.getAttributeDouble(tag, -1.0).takeIf { it > 0 }
            val latLong = exif.latLong
            val taken = text(ExifInterface.TAG_DATETIME_ORIGINAL) ?: text(ExifInterface.TAG_DATETIME)
            val offset = text(ExifInterface.TAG_OFFSET_TIME_ORIGINAL) ?: text(ExifInterface.TAG_OFFSET_TIME)
            val make = text(ExifInterface.TAG_MAKE)
            val model = text(ExifInterface.TAG_MODEL)
            val lens = text(ExifInterface.TAG_LENS_MODEL)
            val focalLength = number(ExifInterface.TAG_FOCAL_LENGTH)
            val focalLength35 = number(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)?.toInt()
            val fNumber = number(ExifInterface.TAG_F_NUMBER)
            val exposureTime = number(ExifInterface.TAG_EXPOSURE_TIME)
            val iso = number(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)?.toInt()
            // Bit 0 of the flash value says whether the flash fired.
            val flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1).takeIf { it >= 0 }?.let { it and 1 == 1 }
            // Bitmaps turns the picture upright, so a quarter turn swaps the sides as shown.
            val turned = exif.rotationDegrees % 180 == 90
            return PhotoInfo(
                width = if (turned) bounds.outHeight else bounds.outWidth,
                height = if (turned) bounds.outWidth else bounds.outHeight,
                hasExif = listOf(
                    latLong, taken, offset, make, model, lens, focalLength, focalLength35,
                    fNumber, exposureTime, iso, flash,
                ).any { it != null },
                taken = taken,
                offset = offset,
                make = make,
                model = model,
                lens = lens,
                focalLength = focalLength,
                focalLength35 = focalLength35,
                fNumber = fNumber,
                exposureTime = exposureTime,
                iso = iso,
                flash = flash,
                latitude = latLong?.get(0),
                longitude = latLong?.get(1),
                altitude = exif.getAltitude(Double.NaN).takeIf { !it.isNaN() },
            )
        }
    }
}
