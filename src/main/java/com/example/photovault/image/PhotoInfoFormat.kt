package com.example.photovault.image

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

/** The texts that the viewer's info sheet shows for a photo's details. */
object PhotoInfoFormat {

    private val SERVER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val EXIF_DATE = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
    private val SHOWN = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)

    /** A server time is UTC; it is shown in the device's zone, or as sent if it can't be read. */
    fun uploaded(createdAt: String): String = try {
        LocalDateTime.parse(createdAt, SERVER_DATE).atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(ZoneId.systemDefault()).format(SHOWN)
    } catch (e: Exception) {
        createdAt
    }

    fun epochMillis(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(SHOWN)

    /** EXIF keeps the camera's local time, so it is shown as taken, with its offset when known. */
    fun taken(taken: String, offset: String?): String {
        val shown = try {
            LocalDateTime.parse(taken, EXIF_DATE).format(SHOWN)
        } catch (e: Exception) {
            taken
        }
        return if (offset == null) shown else "$shown (UTC$offset)"
    }

    /** Most models already start with the make, as in "Canon EOS R6", so it is not repeated. */
    fun camera(make: String?, model: String?): String? = when {
        model == null -> make
        make == null || model.startsWith(make, ignoreCase = true) -> model
        else -> "$make $model"
    }

    fun focalLength(mm: Double, mm35: Int?): String =
        "${number(mm)} mm" + if (mm35 != null) " ($mm35 mm in 35 mm terms)" else ""

    fun aperture(f: Double): String = "f/${number(f)}"

    /**
     * As cameras show them: times under 0.4 s as fractions, 0.004 giving "1/250 s", and longer
     * ones in seconds, 0.8 giving "0.8 s".
     */
    fun exposure(seconds: Double): String =
        if (seconds < 0.4) "1/${(1 / seconds).roundToInt()} s" else "${number(seconds)} s"

    // One decimal at most, with a point whatever the locale: 4.0 gives "4", 1.85 gives "1.9".
    private fun number(value: Double): String =
        String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")
}
