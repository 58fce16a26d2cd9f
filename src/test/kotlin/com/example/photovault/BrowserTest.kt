/*
 * Exercises browsing and viewing in the vault UI: folder summaries, pull to refresh, moving into
 * and back up from a subfolder, an entry that cannot be read, and the viewer's paging, details and
 * map link. Content is created through the harness after openVault, so each test calls
 * scenario.recreate() before expecting that content on screen. Texts are matched whole unless
 * substring = true is passed, as for the viewer's position counter.
 */
package com.example.photovault

import android.content.Intent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserTest : AppHarness() {

    @Test
    fun browsesTheRootAndASubfolderWhereAnUnreadableEntryStaysApart() {
        val scenario = openVault()
        val trips = createFolder(rootId(), "Trips")
        createFolder(trips, "Paris")
        upload(trips, "beach.jpg", photo())
        // Stored straight through the API with ten zero bytes and a plain string, so the app
        // cannot open it; it still counts toward the folder's images.
        runBlocking { graph.api.uploadImage(trips, UUID.randomUUID().toString(), ByteArray(10), "not encrypted") }
        scenario.recreate()
        // The Trips tile summarises Paris, beach.jpg and the unreadable entry: one folder and two
        // images.
        waitFor("1 folder · 2 images")
        createFolder(rootId(), "Zoo")
        // Zoo is created after the listing loaded, so it only shows up once the pull to refresh
        // reloads the folder.
        pullToRefresh()
        waitFor("Zoo")
        click("Trips")
        waitFor("Paris")
        // The thumbnail decrypted and decoded: the tile shows the image, described by its name.
        waitFor("beach.jpg")
        waitFor("(unreadable image)")
        // Going Up must land back on the root listing, with the Trips tile and the Root title.
        click("Up")
        waitFor("Trips")
        waitFor("Root")
    }

    @Test
    fun viewerOpensTheTappedPhotoSwipesAndShowsItsDetails() {
        val scenario = openVault()
        upload(rootId(), "a.jpg", photo())
        // b.jpg has no GPS data; the details below are read on a.jpg, reached by swiping back, so
        // the coordinates are present.
        upload(rootId(), "b.jpg", photo(gps = false))
        scenario.recreate()
        click("b.jpg")
        // Tapping the second tile opens the viewer at the second position; substring, because the
        // counter is part of a longer text.
        waitFor("2 of 2", substring = true)
        // swipeRight moves to the previous photo and swipeLeft to the next, so the sequence checks
        // both directions.
        compose.onRoot().performTouchInput { swipeRight() }
        waitFor("1 of 2", substring = true)
        compose.onRoot().performTouchInput { swipeLeft() }
        waitFor("2 of 2", substring = true)
        compose.onRoot().performTouchInput { swipeRight() }
        waitFor("1 of 2", substring = true)

        click("Info")
        waitFor("Canon EOS R6")
        waitFor("f/2.8")
        waitFor("1/250 s")
        // The location is printed with five decimals.
        waitFor("48.85840, 2.29450")
        waitFor("Show in map").performScrollTo().performClick()

        var intent: Intent? = null
        // The lambda cannot return a value, so the intent is captured in a var;
        // nextStartedActivity hands back the intent the activity started last.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("geo", intent!!.data!!.scheme)
    }
}
