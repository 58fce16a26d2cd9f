/*
 * Builds minimal PNG and WebP files byte by byte with the chunk helpers and runs them through
 * LocationRemover.removeLocation. The tests check that metadata chunks are removed, that image
 * chunks and header fields stay consistent, that unrecognised input gives null and that GIF input
 * comes back with the same bytes. has searches the output as Latin-1 text, so chunk types and
 * payloads can be found by their ASCII.
 */
package com.example.photovault.image

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The formats other than JPEG (which the share tests cover end to end), and what is refused. */
class LocationRemoverTest {

    private fun pngChunk(type: String, data: ByteArray): ByteArray {
        // The CRC covers the type and the data but not the length; value is a Long holding the
        // checksum in its low 32 bits, which toInt keeps.
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }.value
        // ByteBuffer defaults to big-endian: 4 bytes length, 4 type, the data, then 4 CRC, so an
        // empty IEND takes 12 bytes.
        return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data)
            .putInt(crc.toInt()).array()
    }

    /**
     * Little-endian size field; odd data gets one zero pad byte that the size does not count, so
     * "frame" (5 bytes) becomes 14 bytes in all.
     */
    private fun riffChunk(type: String, data: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + data.size + data.size % 2).order(ByteOrder.LITTLE_ENDIAN)
            .put(type.toByteArray()).putInt(data.size).put(data).array()

    /**
     * ISO-8859-1 maps each byte to exactly one char, so any byte sequence can be searched as text.
     */
    private fun ByteArray.has(text: String) = String(this, Charsets.ISO_8859_1).contains(text)

    @Test
    fun pngLosesItsTextAndExifChunksAndKeepsTheImage() {
        val out = ByteArrayOutputStream()
        // The signature, then IHDR with 13 zero bytes, the two metadata chunks, IDAT and IEND.
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        out.write(pngChunk("IHDR", ByteArray(13)))
        out.write(pngChunk("tEXt", "GPS\u0000here".toByteArray()))
        out.write(pngChunk("eXIf", "Exif-data".toByteArray()))
        out.write(pngChunk("IDAT", "pixels".toByteArray()))
        out.write(pngChunk("IEND", ByteArray(0)))

        val clean = LocationRemover.removeLocation(out.toByteArray())!!
        assertFalse(clean.has("tEXt") || clean.has("eXIf"))
        // The header, the pixel data and the end chunk must survive.
        assertTrue(clean.has("IHDR") && clean.has("pixels") && clean.has("IEND"))
    }

    @Test
    fun webpLosesExifAndXmpAndTheirFlags() {
        // Sets three flag bits in the first VP8X payload byte, which the assertion below reads
        // back.
        val vp8x = ByteArray(10).also { it[0] = (0x08 or 0x04 or 0x10).toByte() }
        val body = riffChunk("VP8X", vp8x) + riffChunk("VP8 ", "frame".toByteArray()) +
            riffChunk("EXIF", "gps".toByteArray()) + riffChunk("XMP ", "xmp".toByteArray())
        // The RIFF size counts the "WEBP" tag plus all chunks, which is the file length minus 8.
        val webp = "RIFF".toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + body.size).array() +
            "WEBP".toByteArray() + body

        val clean = LocationRemover.removeLocation(webp)!!
        assertFalse(clean.has("EXIF") || clean.has("XMP "))
        // Offset 20 is the 12-byte file header plus the 8-byte chunk header, the first VP8X
        // payload byte; of the three bits, only 0x10 may remain.
        assertEquals(0x10, clean[20].toInt())
        // After chunks are dropped, the RIFF size must again equal the length minus 8.
        assertEquals(clean.size - 8, ByteBuffer.wrap(clean, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
    }

    @Test
    fun unknownOrBrokenFilesAreRefusedAndGifIsCopied() {
        // Input matching neither format is refused with null.
        assertNull(LocationRemover.removeLocation("plain text".toByteArray()))
        // This six-byte input must also be refused with null.
        assertNull(LocationRemover.removeLocation(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte(), 0x40, 0)))
        val gif = "GIF89a-data".toByteArray()
        // GIF bytes come back with equal content.
        assertArrayEquals(gif, LocationRemover.removeLocation(gif))
    }
}
