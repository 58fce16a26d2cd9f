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
            val altitude = exif.getAltitude(Double.NaN).takeIf { !it.isNaN() }
            val details = listOf(
                text(ExifInterface.TAG_DATETIME_ORIGINAL) ?: text(ExifInterface.TAG_DATETIME),
                text(ExifInterface.TAG_OFFSET_TIME_ORIGINAL) ?: text(ExifInterface.TAG_OFFSET_TIME),
                text(ExifInterface.TAG_MAKE),
                text(ExifInterface.TAG_MODEL),
                text(ExifInterface.TAG_LENS_MODEL),
                number(ExifInterface.TAG_FOCAL_LENGTH),
                number(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM)?.toInt(),
                number(ExifInterface.TAG_F_NUMBER),
                number(ExifInterface.TAG_EXPOSURE_TIME),
                number(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)?.toInt(),
                // Bit 0 of the flash value says whether the flash fired.
                exif.getAttributeInt(ExifInterface.TAG_FLASH, -1).takeIf { it >= 0 }?.let { it and 1 == 1 },
            )
            return PhotoInfo(
                width = bounds.outWidth,
                height = bounds.outHeight,
                hasExif = latLong != null || details.any { it != null },
                taken = details[0] as String?,
                offset = details[1] as String?,
                make = details[2] as String?,
                model = details[3] as String?,
                lens = details[4] as String?,
                focalLength = details[5] as Double?,
                focalLength35 = details[6] as Int?,
                fNumber = details[7] as Double?,
                exposureTime = details[8] as Double?,
                iso = details[9] as Int?,
                flash = details[10] as Boolean?,
                latitude = latLong?.get(0),
                longitude = latLong?.get(1),
                altitude = altitude,
            )
        }
    }
}
