/*
 * Drives backup from the Settings screen end to end and checks the result on the server, in
 * WorkManager and in the UI. Before each test, a temporary gallery holding one JPEG under
 * DCIM/Camera and one PNG under Pictures is registered with GalleryStub. The tests then flip
 * switches, run "Back up now" and inspect the backup folder, the uploaded images, the scheduled
 * jobs, the permissions requested and the settings that survive a restart. backUpNow clicks a
 * button on Settings, so the Settings screen must already be open when it is called. backupFolders
 * matches folders by folderName, so every check relies on the backup folder carrying exactly that
 * name.
 */
package com.example.photovault

import android.Manifest
import android.os.Build
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.photovault.stubs.GalleryStub
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackupTest : AppHarness() {
    /**
     * Each test gets a fresh directory, so gallery files never carry over from one test to the
     * next.
     */
    @get:Rule val temp = TemporaryFolder()
    /**
     * Expected name of the backup folder; it embeds the model Robolectric reports, so it is
     * computed rather than written out.
     */
    private val folderName = "Phone backup – ${Build.MODEL}"

    /**
     * Runs before each test; the two files give the "2 photos" count, and only one of them sits in
     * DCIM/Camera, which gives the camera-only test its "1 photo".
     */
    @Before fun fillGallery() {
        val gallery = temp.newFolder("gallery")
        File(gallery, "DCIM/Camera").mkdirs()
        File(gallery, "DCIM/Camera/a.jpg").writeBytes(photo())
        File(gallery, "Pictures").mkdirs()
        // A blank 20x20 RGB image saved as a real PNG, so the second photo decodes and differs in
        // format from the JPEG.
        ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", File(gallery, "Pictures/b.png"))
        GalleryStub.register(gallery)
    }

    /**
     * Picks the index-th toggleable node in semantics order and scrolls it into view, returning
     * the node so callers can click or assert; indices 0 to 3 therefore follow the order of the
     * switches on Settings.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo()

    /**
     * Blocks on the future and returns every entry under the unique name, finished ones included,
     * so callers filter by state or id.
     */
    private fun jobs(unique: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(unique).get()

    /** Settings' "Back up now", with the job's network constraint met, until the job has run. */
    private fun backUpNow() {
        click("Back up now")
        // Entries already finished by an earlier call are skipped; single throws if no pending job
        // or more than one pending job exists.
        val job = jobs("backup-now").single { !it.state.isFinished }
        // The test driver exists only when WorkManager was initialised for tests, hence the !!;
        // marking the constraints met lets this job run at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(job.id)
        // Polls for up to 20 seconds on this job's own entry, matched by id; a job that fails
        // never reaches SUCCEEDED, so the wait times out.
        compose.waitUntil(20_000) { jobs("backup-now").single { it.id == job.id }.state == WorkInfo.State.SUCCEEDED }
    }

    /**
     * Loads the listing for id -1L as the other tests do and keeps only folders named folderName,
     * so a duplicate backup folder would appear as a second entry.
     */
    private fun backupFolders() = runBlocking { graph.folders.load(-1L) }.folders.filter { it.name == folderName }

    @Test
    fun backUpNowUploadsEachNewPhotoOnceIntoTheAdoptedFolder() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        openVault()
        // Created before any backup, so the backup must adopt this folder: the check below expects
        // exactly this id and no other.
        val existing = createFolder(rootId(), folderName)
        click("Settings")
        backUpNow()
        waitFor("2 photos backed up")
        // A second run with nothing new; the count of 2 below fails if it uploaded either photo
        // again.
        backUpNow()

        assertEquals(listOf(existing), backupFolders().map { it.id })
        val uploaded = runBlocking { graph.api.folder(existing) }.images
        assertEquals(2, uploaded.size)
        // Each upload also has to carry a thumbnail.
        assertTrue(uploaded.all { it.hasThumb })
        click("Back")
        click(folderName)
        waitFor("a.jpg")
        waitFor("b.png")
    }

    @Test
    fun cameraOnlyBacksUpTheCameraFolderAlone() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        openVault()
        click("Settings")
        // Switch 3 starts off (the restart test reads it back off), so this click turns it on for
        // this run.
        switch(3).performClick()
        backUpNow()
        waitFor("1 photo backed up")

        // No folder existed beforehand, so backup must have created exactly one.
        val created = backupFolders().single()
        assertEquals(listOf("a.jpg"), runBlocking { graph.folders.load(created.id) }.images.map { it.name })
    }

    @Test
    fun settingsAreSavedAskForTheBackupPermissionsAndRescheduleTheBackup() {
        val scenario = openVault()
        click("Settings")
        switch(0).performClick()
        switch(1).performClick()
        switch(2).performClick()

        // The shadow keeps only the most recent permission request, so all three permissions must
        // arrive in one request and in this order.
        scenario.onActivity {
            val asked = listOf(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            assertEquals(asked, shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
        val periodic = jobs("backup-periodic").single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        assertTrue(periodic.constraints.requiresCharging())
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        // Looked up by tag, not unique name, so entries from earlier runs may be listed; exactly
        // one must still be pending and fire on content URI changes.
        val triggers = WorkManager.getInstance(app).getWorkInfosByTag("backup-trigger").get()
        assertTrue(triggers.single { !it.state.isFinished }.constraints.hasContentUriTriggers())

        restart()
        click("Settings")
        switch(0).assertIsOn()
        switch(1).assertIsOff()
        switch(2).assertIsOn()
        switch(3).assertIsOff()
    }

    @Test
    fun logOutFromSettingsEndsTheSessionEverywhere() {
        openVault()
        // Captured before logging out so the server can be asked afterwards whether it still
        // accepts this token.
        val refresh = graph.vault.refreshToken!!
        click("Settings")
        // Switch 0 is turned on first, so logging out has backup work to cancel.
        switch(0).performClick()
        click("Log out")
        waitFor("Sign in to your vault")

        // A 401 from the refresh endpoint shows the server revoked the token, not just that the
        // app forgot it.
        assertEquals(401, status("POST", "/api/auth/refresh", """{"refreshToken":"$refresh"}"""))
        assertTrue(jobs("backup-periodic").all { it.state == WorkInfo.State.CANCELLED })
    }
}
