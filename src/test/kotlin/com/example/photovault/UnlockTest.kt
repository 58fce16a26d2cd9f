/*
 * Tests the master-key screens: creating the first key with its checks and a saved recovery code,
 * "Save later", unlocking and upgrading an account set up by another client, resetting the key
 * with the recovery code, and the two buttons that end the session. Results are checked by
 * deriving the key from the server's keyParams with VaultCrypto and comparing it with
 * graph.vault.masterKey. createKeySavingRecovery must be called while the create-key screen is
 * showing.
 */
package com.example.photovault

import android.content.ClipboardManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.KeyParams
import com.example.photovault.net.Session
import com.example.photovault.net.appJson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UnlockTest : AppHarness() {

    /** Creates the first key through the screen, saves the recovery code and returns it. */
    private fun createKeySavingRecovery(): String {
        type("Choose a master key", MASTER_KEY)
        type("Repeat master key", MASTER_KEY)
        click("Create")
        click("Copy code")
        // The code is read back from the clipboard that "Copy code" filled; the !! calls fail if
        // no clip was set.
        val code = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // onNode needs exactly one toggleable on screen; it has to be switched on before Continue.
        compose.onNode(isToggleable()).performClick()
        click("Continue")
        waitFor("Root")
        return code
    }

    @Test
    fun firstKeyRefusesShortOrMismatchedKeysAndStoresTheSavedRecoveryCode() {
        launch()
        signUp()
        waitFor("Create master key")
        type("Choose a master key", "short")
        type("Repeat master key", "short")
        click("Create")
        // "short" has 5 characters, below the minimum of 8, so length is reported before any
        // comparison.
        waitFor("The master key must be at least 8 characters")
        // Both entries are long enough but differ by the trailing "!", which gives the mismatch
        // message.
        type("Repeat master key", "$MASTER_KEY!")
        type("Choose a master key", MASTER_KEY)
        click("Create")
        waitFor("The keys do not match")

        val code = createKeySavingRecovery()

        val params = runBlocking { graph.api.keyParams() }!!
        // The saved code by itself must give back the key the app holds.
        assertArrayEquals(graph.vault.masterKey, VaultCrypto.unlockWithRecovery(code, params))
        assertEquals(SessionState.Ready, graph.session.value)
    }

    @Test
    fun saveLaterOpensTheVaultWithoutARecoveryCode() {
        openVault()
        // After "Save later" the server's key params have no recovery part.
        assertNull(runBlocking { graph.api.keyParams() }!!.recovery)
    }

    @Test
    fun unlockSaysAWrongKeyUpgradesALegacyAccountAndOffersARecoveryCode() {
        // A legacy client's account: the passphrase-derived key is the data key, nothing wrapped.
        val (legacyKey, legacyParams) = VaultCrypto.createKeyParams(MASTER_KEY)
        val session = appJson.decodeFromString(
            Session.serializer(),
            http("POST", "/api/auth/register", """{"email":"$EMAIL","password":"$PASSWORD","client":"web","deviceName":"old"}"""),
        )
        http("PUT", "/api/keys", appJson.encodeToString(KeyParams.serializer(), legacyParams), session.token)

        launch()
        signUp(register = false)
        waitFor("Enter master key")
        type("Master key", "not the key")
        click("Unlock")
        waitFor("Wrong master key")
        type("Master key", MASTER_KEY)
        click("Unlock")
        // Unlocking a legacy account offers a recovery code.
        waitFor("Save your recovery code")
        compose.onNode(isToggleable()).performClick()
        click("Continue")
        waitFor("Root")

        val upgraded = runBlocking { graph.api.keyParams() }!!
        assertNotNull(upgraded.recovery)
        // After the upgrade, the passphrase opens a keyring holding the old key, so existing data
        // stays readable.
        assertArrayEquals(legacyKey, VaultCrypto.unlockKeyring(MASTER_KEY, upgraded)!!.key)
        assertArrayEquals(legacyKey, graph.vault.masterKey)
    }

    @Test
    fun recoverWithTheCodeAndANewKeyKeepsTheImagesReadable() {
        launch()
        signUp()
        waitFor("Create master key")
        val code = createKeySavingRecovery()
        upload(rootId(), "beach.jpg", photo())
        runBlocking { graph.logout() }

        signUp(register = false)
        click("I forgot my master key")
        waitFor("Recover with your recovery code")
        // A well-formed code that is not the saved one has to give the wrong-code message.
        type("Recovery code", "0000-0000-0000-0000-0000-0000")
        type("Master key", "a new master key")
        type("Repeat master key", "a new master key")
        click("Reset master key")
        waitFor("Wrong recovery code")
        // Lowercase input is accepted because normalisation uppercases it.
        type("Recovery code", code.lowercase())
        click("Reset master key")
        // beach.jpg is shown again, so the data key survived the reset.
        waitFor("beach.jpg")

        val params = runBlocking { graph.api.keyParams() }!!
        assertArrayEquals(graph.vault.masterKey, VaultCrypto.unlockKeyring("a new master key", params)!!.key)
    }

    @Test
    fun theOtherTwoButtonsEndTheSessionOnThisDevice() {
        launch()
        signUp()
        waitFor("Create master key")
        val refresh = graph.vault.refreshToken
        click("Sign in to the Recovery screen only")
        waitFor("Sign in to your vault")
        // The server must also refuse the old refresh token, so the session ended there too.
        assertEquals(401, status("POST", "/api/auth/refresh", """{"refreshToken":"$refresh"}"""))

        signUp(register = false)
        waitFor("Create master key")
        // The server is closed before the restart, so the second button is used while offline.
        server.close()
        restart()
        click("Continue without a connection")
        waitFor("Sign in to your vault")
        // Even offline the refresh token must be cleared locally.
        assertNull(graph.vault.refreshToken)
    }
}
