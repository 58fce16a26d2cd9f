/*
 * Tests share links created from the folder screen and from the viewer, then the list, expiry and
 * delete actions on the Shared screen. sharedItems reads the items the server stores for a link
 * and decrypts them as the owner. The link's owner meta is opened with the master key to get the
 * content key, and that key opens each item's meta and bytes. Every decryption passes AAD built
 * from the share id, and from the item id for items, so data moved to another share or item would
 * not open. The folder test also proves location data is removed while other EXIF stays.
 */
package com.example.photovault

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.photovault.crypto.ShareCrypto
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.data.ShareLink
import com.example.photovault.data.ShareSource
import com.example.photovault.net.ShareItemMeta
import com.example.photovault.net.ShareOwnerMeta
import com.example.photovault.net.appJson
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShareTest : AppHarness() {

    /**
     * list() returns a pair whose first element is the links; exactly one link must exist.
     */
    private fun onlyLink(): ShareLink = runBlocking { graph.shares.list() }.first.single()

    /** The link's items, decrypted with the content key from its owner meta: meta to bytes. */
    private fun sharedItems(link: ShareLink): Map<ShareItemMeta, ByteArray> {
        val id = link.summary.id
        // Opened with the master key and AAD for this share id.
        val owner = appJson.decodeFromString(
            ShareOwnerMeta.serializer(),
            VaultCrypto.decryptJson(graph.vault.masterKey!!, link.summary.encOwnerMeta, ShareCrypto.shareOwnerMetaAad(id)),
        )
        val contentKey = VaultCrypto.fromBase64(owner.contentKey)
        // Each server item is a pair: first holds the encrypted bytes, second the encrypted meta.
        return server.shareItems(id).entries.associate { (itemId, item) ->
            val meta = VaultCrypto.decryptJson(contentKey, item.second, ShareCrypto.shareItemMetaAad(id, itemId))
            appJson.decodeFromString(ShareItemMeta.serializer(), meta) to
                VaultCrypto.decrypt(contentKey, item.first, ShareCrypto.shareItemBlobAad(id, itemId))
        }
    }

    @Test
    fun sharesAFolderWithItsSubfolderBehindAPasswordWithoutLocationData() {
        val scenario = openVault()
        val trips = createFolder(rootId(), "Trips")
        upload(trips, "beach.jpg", photo())
        // Paris is nested inside Trips, so sharing Trips must include its image too.
        upload(createFolder(trips, "Paris"), "tower.jpg", photo())
        scenario.recreate()
        click("Trips")
        waitFor("Paris")
        click("Share link")
        // Before creating the link, the dialog states what the share will contain.
        waitFor("The folder Trips: 1 image plus 1 subfolder with their images")
        type("Password (optional)", "link-pass")
        click("Create link")
        waitFor("Link created")

        val link = onlyLink()
        assertEquals("Trips", link.title)
        assertTrue(link.summary.hasPassword)
        assertEquals(2, link.summary.itemCount)
        val items = sharedItems(link)
        // Items directly in the shared folder have path "", and nested ones carry the subfolder
        // name.
        assertEquals(setOf("" to "beach.jpg", "Paris" to "tower.jpg"), items.keys.map { it.path to it.name }.toSet())
        // Shows that the source photo does have a location, so its absence below comes from the
        // removal.
        assertTrue(ExifInterface(ByteArrayInputStream(photo())).latLong != null)
        items.values.forEach { bytes ->
            val exif = ExifInterface(ByteArrayInputStream(bytes))
            assertNull(exif.latLong)
            // Only location data goes; other EXIF, such as the model, must stay.
            assertEquals("Canon EOS R6", exif.getAttribute(ExifInterface.TAG_MODEL))
        }
    }

    @Test
    fun sharesOnePhotoFromTheViewerWithoutAPassword() {
        val scenario = openVault()
        upload(rootId(), "a.jpg", photo())
        scenario.recreate()
        click("a.jpg")
        waitFor("1 of 1", substring = true)
        click("Share")
        waitFor("Share a link")
        click("Create link")
        waitFor("Link created")

        val link = onlyLink()
        assertEquals("a.jpg", link.title)
        assertFalse(link.summary.hasPassword)
        // Server URL, /s/, the share id, then a fragment after #; clients do not send URL
        // fragments to the server in HTTP requests.
        assertTrue(link.url!!.startsWith("${server.url}/s/${link.summary.id}#"))
        assertEquals(listOf("a.jpg"), sharedItems(link).keys.map { it.name })
    }

    @Test
    fun listsTheLinksChangesTheirExpiryAndDeletesThem() {
        openVault()
        val id = upload(rootId(), "a.jpg", photo())
        val image = runBlocking { graph.folders.load(-1L) }.images.single { it.id == id }
        // Created directly through graph.shares with the values shown, so the Shared screen has
        // exactly one link to list.
        runBlocking { graph.shares.create("Holiday", listOf(ShareSource(image)), 7, null) {} }

        click("Shared")
        waitFor("Holiday")
        waitFor("1 image · 0 views")
        waitFor("Expires", substring = true)
        click("Expiry")
        click("Never")
        waitFor("Expiry changed")
        waitFor("Never expires", substring = true)
        // Choosing Never must clear the expiry on the server, not only in the UI.
        assertNull(onlyLink().summary.expiresAt)

        // Read before deleting, because onlyLink fails once the list is empty.
        val shareId = onlyLink().summary.id
        click("Delete")
        waitFor("Delete link?")
        // With the dialog open, two nodes read "Delete"; the last one is taken as the dialog's
        // confirm button.
        compose.onAllNodesWithText("Delete").onLast().performClick()
        waitFor("Link deleted")
        waitFor("No shared links yet.")
        assertFalse(server.shareExists(shareId))
        assertNotNull(shareId)
    }
}
