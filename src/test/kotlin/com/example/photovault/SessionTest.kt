/*
 * Covers the session lifecycle: sign-up into the master-key screen, resuming after a restart, the
 * sign-in error messages, a 401 answered by one refresh, a rejected refresh that ends the session,
 * and image loads racing a cache clear. Session checks read graph.session, the tokens in
 * graph.vault and the server's answers. The rejected-refresh test first enables backup, schedules
 * it and fills the folder cache, so that ending the session has jobs to cancel and cached data to
 * drop.
 */
package com.example.photovault

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.photovault.net.SessionExpiredException
import com.example.photovault.sync.SyncScheduler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest : AppHarness() {

    @Test
    fun newAccountLandsOnMasterKeyScreenAndRestartsWhereItWas() {
        launch()
        waitFor("Sign in to your vault")
        signUp()
        waitFor("Create master key")

        // A token without a master key opens on the master-key screen again.
        restart().close()
        waitFor("Create master key")
        type("Choose a master key", MASTER_KEY)
        type("Repeat master key", MASTER_KEY)
        click("Create")
        click("Save later")
        waitFor("Root")

        // Both stored: the browser.
        restart()
        waitFor("Root")
        // With both token and master key stored, the session comes back Ready and needs no input.
        assertEquals(SessionState.Ready, graph.session.value)
    }

    @Test
    fun signInErrorsAreShown() {
        launch()
        signUp()
        waitFor("Create master key")
        // Logs out so the following attempts start from the sign-in screen.
        runBlocking { graph.logout() }

        // register = false signs in instead; the wrong password has to produce the credentials
        // message.
        signUp(password = "wrong", register = false)
        waitFor("Wrong email or password")
        // Registering the same email a second time must be refused by the server.
        signUp()
        waitFor("This email is already registered")
        // An empty address is rejected before any request is sent.
        type("Server address", "")
        click("Log in")
        waitFor("Server address is required")
        // An address the test expects to be unreachable; substring, because the message carries
        // more detail.
        type("Server address", "http://127.0.0.1:1")
        click("Log in")
        waitFor("Cannot reach the server", substring = true)
        // None of the failures leaves a half-open session behind.
        assertEquals(SessionState.LoggedOut, graph.session.value)
    }

    @Test
    fun a401RefreshesOnceAndStoresTheRotatedToken() {
        openVault()
        val before = graph.vault.refreshToken
        // Every access token becomes invalid, so the next call receives a 401.
        server.revokeAccessTokens()

        // Must finish without throwing: the client refreshes once and retries.
        runBlocking { graph.api.folder(null) }

        // The refresh rotates the token, and the new one has to be stored.
        assertNotEquals(before, graph.vault.refreshToken)
        assertEquals(SessionState.Ready, graph.session.value)
    }

    @Test
    fun aRejectedRefreshTokenEndsTheSession() {
        openVault()
        // Enabling backup and applying the schedule creates the jobs that ending the session must
        // cancel.
        graph.vault.backupEnabled = true
        SyncScheduler.apply(app, graph.vault)
        // Fills the cache for -1L, which must be empty after the session ends.
        runBlocking { graph.folders.load(-1L) }
        server.revokeAccessTokens()
        // A refresh token the server does not know, so the refresh after the 401 is rejected.
        graph.vault.refreshToken = "spent"

        // runCatching keeps the thrown exception so its type can be checked instead of failing the
        // test.
        val failure = runCatching { runBlocking { graph.folders.load(-1L) } }.exceptionOrNull()

        assertTrue(failure is SessionExpiredException)
        waitFor("Sign in to your vault")
        assertNull(graph.vault.masterKey)
        assertNull(graph.folders.cached(-1L))
        val jobs = WorkManager.getInstance(app).getWorkInfosByTag(SyncScheduler.TAG).get()
        // isNotEmpty is needed because all on an empty list is true and would pass without any
        // job.
        assertTrue(jobs.isNotEmpty() && jobs.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun imagesLoadingWhenTheCachesAreClearedStayUncached() {
        openVault()
        val id = upload(rootId(), "beach.jpg", photo())
        // Clears the caches before each step of a load resumes, as a logout landing mid-load does.
        val clearing = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) {
                graph.images.clear()
                Dispatchers.IO.dispatch(context, block)
            }
        }

        // runBlocking with this dispatcher sends the body and every resumption through it.
        runBlocking(clearing) {
            assertNotNull(graph.images.thumb(id))
            assertNotNull(graph.images.full(id, 512))
        }

        // The loads returned images above, yet none of the three caches may keep an entry.
        assertNull(graph.images.cachedThumb(id))
        assertNull(graph.images.cachedFull(id))
        assertNull(graph.images.cachedInfo(id))
    }
}
