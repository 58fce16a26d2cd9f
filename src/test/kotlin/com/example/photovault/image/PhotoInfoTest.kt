/*
 * Checks two info-sheet rules: how PhotoInfoFormat.exposure writes exposure times, and that
 * PhotoInfo.read reports width and height after applying the EXIF orientation tag.
 */
package com.example.photovault.image

import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.photovault.AppHarness.Companion.photo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The info sheet's rules: exposure times as a camera shows them, and the photo's size as shown. */
@RunWith(AndroidJUnit4::class)
class PhotoInfoTest {

    @Test
    fun exposuresFromPointFourSecondsOnReadInSecondsAndShorterOnesAsFractions() {
        assertEquals("1/250 s", PhotoInfoFormat.exposure(0.004))
        // 1/0.3 is about 3.33, which is shown as the fraction 1/3; from 0.4 s on, times are
        // written as decimal seconds.
        assertEquals("1/3 s", PhotoInfoFormat.exposure(0.3))
        assertEquals("0.4 s", PhotoInfoFormat.exposure(0.4))
        assertEquals("0.8 s", PhotoInfoFormat.exposure(0.8))
        assertEquals("1.3 s", PhotoInfoFormat.exposure(1.3))
    }

    @Test
    fun aQuarterTurnByExifOrientationSwapsTheDimensions() {
        // The photo goes to a real file because ExifInterface saves its tag change into that file.
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(photo()) }
        assertEquals(40 to 30, PhotoInfo.read(file.readBytes()).let { it.width to it.height })
        // Each pass overwrites the same tag, so the 270 check does not rest on the 90 one.
        for (orientation in listOf(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270)) {
            ExifInterface(file).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                saveAttributes()
            }
            assertEquals(30 to 40, PhotoInfo.read(file.readBytes()).let { it.width to it.height })
        }
        file.delete()
    }
}
