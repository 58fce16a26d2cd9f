package com.example.photovault.image

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure-Kotlin, in-memory removal of location metadata.
 *
 * Cleans JPEG, PNG, WebP and GIF without any native codec, re-encoding, or
 * pixel data being touched.
 *
 *  - JPEG: zero the EXIF **GPS IFD** in place (offsets stay valid and the image
 *    data is byte-identical) and drop the XMP and APP13 segments. An EXIF segment
 *    whose GPS IFD can't be blanked is dropped.
 *  - PNG: drop the eXIf / text metadata chunks.
 *  - WebP: drop the EXIF/XMP chunks and clear their VP8X flags.
 *  - GIF: returned as an unchanged copy.
 *
 * Anything that can't be parsed safely is rejected (null) rather than risk
 * producing a corrupt file.
 */
object LocationRemover {

    /** Returns a location-free copy of [bytes], or null if the format is unknown or
     * the data is malformed. */
    fun removeLocation(bytes: ByteArray): ByteArray? = try {
        when {
            // JPEG files open with the SOI marker FF D8.
            bytes.size >= 2 && u8(bytes, 0) == 0xFF && u8(bytes, 1) == 0xD8 -> cleanJpeg(bytes)
            startsWith(bytes, PNG_SIGNATURE) -> cleanPng(bytes)
            bytes.size >= 12 && ascii(bytes, 0, 4) == "RIFF" && ascii(bytes, 8, 4) == "WEBP" ->
                cleanWebp(bytes)
            // The result is a copy so it never shares an array with the input.
            ascii(bytes, 0, 4) == "GIF8" -> bytes.copyOf()
            else -> null
        }
    } catch (_: Exception) {
        // Out-of-bounds reads and failed checks in any cleaner end up here as null.
        null
    }

    // ---- byte helpers ------------------------------------------------------

    private fun u8(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF
    private fun u16be(b: ByteArray, i: Int): Int = (u8(b, i) shl 8) or u8(b, i + 1)
    /**
     * Built in a Long so values at or above 2^31 stay positive.
     */
    private fun u32be(b: ByteArray, i: Int): Long =
        (u16be(b, i).toLong() shl 16) or u16be(b, i + 2).toLong()

    private fun startsWith(b: ByteArray, prefix: ByteArray): Boolean {
        if (b.size < prefix.size) return false
        for (i in prefix.indices) if (b[i] != prefix[i]) return false
        return true
    }

    /** Latin-1 view used purely to match segment signatures; byte offsets stay exact. */
    private fun ascii(b: ByteArray, start: Int, len: Int): String {
        // Short input returns a non-matching string instead of throwing.
        if (start + len > b.size) return ""
        return String(b, start, len, Charsets.ISO_8859_1)
    }

    // ---- JPEG --------------------------------------------------------------

    // APP1 segments that are *not* EXIF (EXIF is handled separately below).
    private val XMP_HEADERS = listOf(
        "http://ns.adobe.com/xap/1.0/\u0000",
        "http://ns.adobe.com/xmp/extension/\u0000",
    )

    private fun isExifHeader(b: ByteArray, i: Int): Boolean = ascii(b, i, 6) == "Exif\u0000\u0000"

    private fun cleanJpeg(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size)
        var i = 2
        out.write(bytes, 0, 2) // SOI
        while (true) {
            // Each step must sit on a 0xFF marker with room for marker and length; otherwise the
            // whole call yields null.
            check(i + 4 <= bytes.size && u8(bytes, i) == 0xFF) { "Corrupt JPEG" }
            val marker = u8(bytes, i + 1)
            when {
                // Fill bytes are skipped and not written to the output.
                marker == 0xFF -> i++ // padding byte
                marker == 0xDA -> break // SOS: entropy-coded data follows; copy the rest verbatim
                marker == 0x01 || marker in 0xD0..0xD7 -> {
                    // Standalone markers: TEM and RSTn carry no length.
                    out.write(bytes, i, 2)
                    i += 2
                }
                else -> {
                    // The length counts its own two bytes but not the marker. E.g. segLen 16 at
                    // i=2 ends at 20.
                    val segLen = u16be(bytes, i + 2)
                    val segEnd = i + 2 + segLen
                    check(segEnd <= bytes.size) { "Corrupt JPEG" }
                    val segment = bytes.copyOfRange(i, segEnd)
                    when {
                        // The TIFF header follows the marker, the length and "Exif\0\0", hence
                        // offset 4+6 in the copy.
                        marker == 0xE1 && isExifHeader(bytes, i + 4) -> {
                            // Zero the GPS IFD in place; drop the segment if that fails.
                            if (blankGps(segment, 4 + 6)) out.write(segment)
                        }
                        marker == 0xE1 && XMP_HEADERS.any { ascii(bytes, i + 4, it.length) == it } -> {
                            // XMP: drop it.
                        }
                        marker == 0xED -> {
                            // APP13 (Photoshop/IPTC): drop it.
                        }
                        else -> out.write(bytes, i, segment.size) // APP0 JFIF, ICC, etc.
                    }
                    i = segEnd
                }
            }
        }
        // Everything from SOS on, including the entropy data and EOI, is copied verbatim.
        out.write(bytes, i, bytes.size - i)
        return out.toByteArray()
    }

    // ---- EXIF GPS blanking -------------------------------------------------

    private const val GPS_IFD_TAG = 0x8825
    /**
     * Bounds entry counts read from corrupt data.
     */
    private const val MAX_IFD_ENTRIES = 1000

    // Element size in bytes for each EXIF field type we may need to clear.
    private val TYPE_SIZE = mapOf(
        1 to 1, 2 to 1, 3 to 2, 4 to 4, 5 to 8, 7 to 1, 9 to 4, 10 to 8,
    )

    /** Zeroes the GPS IFD and every out-of-line value it references, in place.
     * Returns false if anything looks wrong, including out-of-bounds reads from
     * corrupt offsets. */
    private fun blankGps(segment: ByteArray, tiff: Int): Boolean {
        return try {
            blankGpsOrThrow(segment, tiff)
        } catch (_: Exception) {
            false
        }
    }

    /** Throwing counterpart of [blankGps]; corrupt offsets surface as exceptions. */
    private fun blankGpsOrThrow(segment: ByteArray, tiff: Int): Boolean {
        // The slice makes offsets TIFF-relative, as EXIF offsets are, while writes still land in
        // segment.
        val buf = ByteBuffer.wrap(segment, tiff, segment.size - tiff).slice()
        val n = buf.limit()
        // "II" and "MM" are symmetric, so this read is valid before the byte order is set.
        when (buf.getShort(0).toInt() and 0xFFFF) {
            0x4949 -> buf.order(ByteOrder.LITTLE_ENDIAN)
            0x4D4D -> buf.order(ByteOrder.BIG_ENDIAN)
            else -> return false
        }
        fun u16(i: Int) = buf.getShort(i).toInt() and 0xFFFF
        fun u32(i: Int) = buf.getInt(i).toLong() and 0xFFFFFFFFL
        fun zero(from: Long, to: Long) {
            for (k in from until to) buf.put(k.toInt(), 0)
        }
        // Every TIFF header carries the value 42 after the byte-order mark.
        if (u16(2) != 0x002A) return false
        val ifd0 = u32(4).toInt()
        val count = u16(ifd0)
        if (count > MAX_IFD_ENTRIES) return false
        var gpsIfd: Long? = null
        for (k in 0 until count) {
            // Each IFD entry is 12 bytes: tag, type, count, then the value or its offset.
            val e = ifd0 + 2 + k * 12
            // If the tag repeats, the last entry wins.
            if (u16(e) == GPS_IFD_TAG) gpsIfd = u32(e + 8)
        }
        val gps = gpsIfd ?: return true // no GPS block: nothing to do
        val g = gps.toInt()
        val gCount = u16(g)
        if (gCount > MAX_IFD_ENTRIES) return false
        // E.g. 5 entries span 2+60+4 = 66 bytes from gps.
        val gEnd = gps + 2 + gCount * 12 + 4 // entry table + next-IFD offset
        if (gEnd > n) return false
        // Out-of-line values (inline ones already lie inside the entry blanked below).
        for (k in 0 until gCount) {
            val e = g + 2 + k * 12
            // Unknown types count as 1 byte per element.
            val typeSize = TYPE_SIZE[u16(e + 2)] ?: 1
            // E.g. 3 RATIONALs (type 5) take 24 bytes, so they live at an offset.
            val valLen = u32(e + 4) * typeSize
            if (valLen > 4) {
                val off = u32(e + 8)
                val valEnd = off + valLen
                // Any reference past the segment aborts, and the EXIF segment is dropped.
                if (valEnd > n) return false
                zero(off, valEnd)
            }
        }
        // Zeroing the count leaves IFD0's pointer aimed at an empty IFD.
        zero(gps, gEnd)
        return true
    }

    // ---- PNG ---------------------------------------------------------------

    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )
    /**
     * These chunks are removed whole, whatever they contain.
     */
    private val PNG_STRIP_CHUNKS = setOf("eXIf", "tEXt", "iTXt", "zTXt")

    private fun cleanPng(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(bytes.size)
        out.write(bytes, 0, 8) // signature
        var i = 8
        while (i < bytes.size) {
            val chunkLen = u32be(bytes, i)
            // Long arithmetic keeps a huge length from overflowing. E.g. a 13-byte IHDR at 8 ends
            // at 33.
            val chunkEnd = i.toLong() + 12 + chunkLen // len(4) + type(4) + data + crc(4)
            check(chunkEnd <= bytes.size) { "Corrupt PNG" }
            val type = ascii(bytes, i + 4, 4)
            if (type !in PNG_STRIP_CHUNKS) out.write(bytes, i, (chunkEnd - i).toInt())
            i = chunkEnd.toInt()
            // Bytes after IEND are not copied.
            if (type == "IEND") break
        }
        return out.toByteArray()
    }

    // ---- WebP --------------------------------------------------------------

    private const val WEBP_EXIF_FLAG = 1 shl 3
    /**
     * Bits in the VP8X flags byte.
     */
    private const val WEBP_XMP_FLAG = 1 shl 2

    private fun cleanWebp(bytes: ByteArray): ByteArray {
        val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val out = ByteArrayOutputStream(bytes.size)
        // The size field copied here is rewritten once the output length is known.
        out.write(bytes, 0, 12) // RIFF <size> WEBP
        var i = 12
        // A trailing fragment shorter than a chunk header is dropped.
        while (i + 8 <= bytes.size) {
            val chunkLen = le.getInt(i + 4).toLong() and 0xFFFFFFFFL
            val chunkEnd = i + 8 + chunkLen
            // E.g. a 5-byte payload is followed by one pad byte, so next is i+14.
            val next = chunkEnd + (chunkLen and 1) // chunks are even-padded
            check(chunkEnd <= bytes.size) { "Corrupt WebP" }
            // A missing final pad byte is tolerated.
            val end = minOf(next, bytes.size.toLong()).toInt()
            when (ascii(bytes, i, 4)) {
                "EXIF", "XMP " -> {
                    // Dropped; the matching VP8X flags are cleared.
                }
                "VP8X" -> {
                    val body = bytes.copyOfRange(i, end)
                    // The flags byte is the first payload byte, offset 8 in the chunk.
                    val flags = (body[8].toInt() and 0xFF) and (WEBP_EXIF_FLAG or WEBP_XMP_FLAG).inv()
                    body[8] = flags.toByte()
                    out.write(body)
                }
                else -> out.write(bytes, i, end - i)
            }
            i = next.toInt()
        }
        val result = out.toByteArray()
        // RIFF size field covers everything after the first 8 bytes.
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(4, result.size - 8)
        return result
    }
}
