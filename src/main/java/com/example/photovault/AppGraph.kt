/*
 * Builds the app's services once and derives a session state from the key vault: no refresh token
 * means LoggedOut, a token without a master key means Locked, and both mean Ready. Login, unlock
 * and sign-out update that state. Sign-out, whether from logout or from the client's callback,
 * goes through one teardown path.
 */
package com.example.photovault

import android.content.Context
import android.os.Build
import com.example.photovault.crypto.KeyVault
import com.example.photovault.data.AppDb
import com.example.photovault.data.Folders
import com.example.photovault.data.Shares
import com.example.photovault.image.EncryptedImageLoader
import com.example.photovault.net.ApiClient
import com.example.photovault.net.ApiException
import com.example.photovault.sync.SyncScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppGraph(private val context: Context) {

    val vault = KeyVault(context)
    val db = AppDb.create(context)
    /**
     * The client gets a callback into signedOut, so it can start the same teardown as an explicit
     * logout.
     */
    val api = ApiClient(vault) { signedOut() }
    val images = EncryptedImageLoader(api, vault)
    // Shared folder store; its cache is cleared on sign-out.
    val folders = Folders(api, vault)
    val shares = Shares(api, vault, folders)

    private val _session = MutableStateFlow(currentState())
    val session: StateFlow<SessionState> = _session.asStateFlow()

    /**
     * The checks run in this order, so a missing refresh token means LoggedOut even when a master
     * key remains.
     */
    private fun currentState(): SessionState = when {
        vault.refreshToken == null -> SessionState.LoggedOut
        vault.masterKey == null -> SessionState.Locked
        else -> SessionState.Ready
    }

    @Throws(ApiException::class)
    suspend fun login(serverUrl: String, email: String, password: String, register: Boolean) {
        api.login(serverUrl, email, password, register, "${Build.MANUFACTURER} ${Build.MODEL}")
        _session.value = currentState()
    }

    // Holds the recovered master key in memory and starts syncing.
    fun unlocked(masterKey: ByteArray) {
        vault.masterKey = masterKey
        _session.value = SessionState.Ready
        SyncScheduler.apply(context, vault)
    }

    suspend fun logout() {
        api.logout()
        signedOut()
    }

    /**
     * The session is set last, so the UI moves to the login screen only after sync is cancelled
     * and the caches are cleared.
     */
    private fun signedOut() {
        SyncScheduler.cancelAll(context)
        images.clear()
        folders.clear()
        _session.value = SessionState.LoggedOut
    }
}
