/*
 * Wraps the server's /api endpoints for sign-in, key material, folders, images and shares, and
 * hands back decoded models or raw bytes. login stores the server URL, user identity and refresh
 * token in the vault, but keeps the access token only in memory. Every later call goes through
 * authed, which sends a bearer request and, on a 401, calls refresh once and retries. refresh runs
 * under a mutex and stores the rotated refresh token. When session data is missing or the server
 * rejects the session, expire clears the vault, fires onSessionExpired and throws
 * SessionExpiredException.
 */
package com.example.photovault.net

import com.example.photovault.crypto.KeyVault
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp client for the PhotoVault REST API. It owns the access token (auto-refreshing on
 * 401 via the rotating refresh token) and hands back raw byte responses.
 */
class ApiClient(
    private val vault: KeyVault,
    private val onSessionExpired: () -> Unit,
) {
    /**
     * Read and written by login, logout, refresh, expire and authed, most of them outside
     * refreshLock, so it is volatile. Null makes the next authed call fetch a token through
     * refresh first.
     */
    @Volatile
    private var accessToken: String? = null

    /**
     * One client is shared by every call. Reads may take up to 60 seconds and writes up to 120, so
     * large encrypted uploads and downloads are not cut short.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Serializes refresh, so that several coroutines hitting 401 together spend the stored refresh
     * token only once.
     */
    private val refreshLock = Mutex()

    /**
     * register only switches the endpoint between register and login. The email is trimmed but the
     * password is sent as given.
     */
    suspend fun login(serverUrl: String, email: String, password: String, register: Boolean, deviceName: String): User {
        val base = normalizeServerUrl(serverUrl)
        val body = appJson.encodeToString(
            LoginRequest.serializer(),
            LoginRequest(email.trim(), password, "android", deviceName),
        )
        val res = send(Request.Builder().url("$base/api/auth/${if (register) "register" else "login"}").post(body.toRequestBody(JSON)).build())
        if (!res.ok) throw ApiException(res.code, res.errorMessage())
        val session = appJson.decodeFromString(Session.serializer(), res.text())
        // This check runs before any vault write, so a server without app sessions leaves the
        // stored session untouched.
        val refresh = session.refreshToken
            ?: throw ApiException(res.code, "The server does not support app sessions; update the server")
        // The normalized base is stored here, and authed and refresh later read it back from the
        // vault.
        vault.serverUrl = base
        vault.email = session.user.email
        vault.userId = session.user.id
        vault.refreshToken = refresh
        accessToken = session.token
        return session.user
    }

    /**
     * refresh and base are captured before clearSession, so the logout request can still name the
     * session after local state is cleared.
     */
    suspend fun logout() {
        val refresh = vault.refreshToken
        val base = vault.serverUrl
        accessToken = null
        vault.clearSession()
        if (refresh != null && base != null) {
            // Best effort: the local session is already gone, network failures are ignored.
            try {
                // Only IOException is caught. A non-2xx reply is also ignored, because the result
                // is never checked.
                send(
                    Request.Builder()
                        .url("$base/api/auth/logout")
                        .post(appJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refresh)).toRequestBody(JSON))
                        .build(),
                )
            } catch (_: IOException) {
            }
        }
    }

    /** Exchange the stored refresh token for a new access token. Returns the new access token. */
    private suspend fun refresh(stale: String?): String = refreshLock.withLock {
        // Another coroutine may have refreshed while we waited on the lock.
        accessToken?.let { current -> if (current != stale) return current }

        // With no refresh token or server URL there is no session to renew, so expire throws
        // instead of returning.
        val refresh = vault.refreshToken ?: expire()
        val base = vault.serverUrl ?: expire()
        val body = appJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refresh))
        val res = send(Request.Builder().url("$base/api/auth/refresh").post(body.toRequestBody(JSON)).build())
        // Only a 401 from the refresh endpoint ends the session. Any other failure throws
        // ApiException and keeps the session, so a later call can try again.
        if (res.code == 401) expire()
        if (!res.ok) throw ApiException(res.code, res.errorMessage())
        val parsed = appJson.decodeFromString(RefreshResponse.serializer(), res.text())
        // The response carries a new refresh token, which replaces the stored one before the
        // access token is updated.
        vault.refreshToken = parsed.refreshToken
        accessToken = parsed.token
        return parsed.token
    }

    /**
     * Returning Nothing lets callers write `?: expire()` in place of a value. The callback runs
     * before the exception is thrown.
     */
    private fun expire(): Nothing {
        accessToken = null
        vault.clearSession()
        onSessionExpired()
        throw SessionExpiredException()
    }

    // ---- Key material ----

    suspend fun keyParams(): KeyParams? {
        return try {
            val res = authed("GET", "/keys")
            appJson.decodeFromString(KeyParams.serializer(), res.text())
        } catch (e: ApiException) {
            // A 404 on /keys means no key parameters exist yet and becomes null. Every other
            // ApiException, and SessionExpiredException, propagates.
            if (e.status == 404) null else throw e
        }
    }

    /**
     * This method and the three that follow serialize a request, send it, and decode the updated
     * KeyParams from the reply.
     */
    suspend fun putKeyParams(params: KeySetupRequest): KeyParams {
        val body = appJson.encodeToString(KeySetupRequest.serializer(), params).toRequestBody(JSON)
        val res = authed("PUT", "/keys", body = body)
        return appJson.decodeFromString(KeyParams.serializer(), res.text())
    }

    suspend fun upgradeKey(request: KeyUpgradeRequest): KeyParams {
        val body = appJson.encodeToString(KeyUpgradeRequest.serializer(), request).toRequestBody(JSON)
        val res = authed("POST", "/keys/upgrade", body = body)
        return appJson.decodeFromString(KeyParams.serializer(), res.text())
    }

    suspend fun putPassphrase(request: PassphraseRequest): KeyParams {
        val body = appJson.encodeToString(PassphraseRequest.serializer(), request).toRequestBody(JSON)
        val res = authed("PUT", "/keys/passphrase", body = body)
        return appJson.decodeFromString(KeyParams.serializer(), res.text())
    }

    suspend fun putRecovery(request: RecoveryRequest): KeyParams {
        val body = appJson.encodeToString(RecoveryRequest.serializer(), request).toRequestBody(JSON)
        val res = authed("PUT", "/keys/recovery", body = body)
        return appJson.decodeFromString(KeyParams.serializer(), res.text())
    }

    // ---- Library ----

    suspend fun folder(id: Long?): FolderContents {
        // A null id asks for the root folder.
        val path = if (id == null) "/folders/root" else "/folders/$id"
        val res = authed("GET", path)
        return appJson.decodeFromString(FolderContents.serializer(), res.text())
    }

    suspend fun createFolder(parentId: Long, encMeta: String): Folder {
        val body = appJson.encodeToString(CreateFolderRequest.serializer(), CreateFolderRequest(parentId, encMeta)).toRequestBody(JSON)
        val res = authed("POST", "/folders", body = body)
        return appJson.decodeFromString(FolderResponse.serializer(), res.text()).folder
    }

    /**
     * The encrypted image goes as a raw octet-stream body. Its encrypted metadata travels in a
     * header, and the caller supplies imageId.
     */
    suspend fun uploadImage(folderId: Long, imageId: String, encrypted: ByteArray, encMeta: String) {
        authed(
            "POST",
            "/folders/$folderId/images/$imageId",
            body = encrypted.toRequestBody(OCTET_STREAM),
            headers = mapOf("X-Encrypted-Meta" to encMeta),
        )
    }

    suspend fun putThumb(imageId: String, encrypted: ByteArray) {
        authed("PUT", "/images/$imageId/thumb", body = encrypted.toRequestBody(OCTET_STREAM))
    }

    /**
     * Returns the response bytes as received. No decoding is done here.
     */
    suspend fun imageBytes(imageId: String): ByteArray = authed("GET", "/images/$imageId/blob").body

    suspend fun thumbBytes(imageId: String): ByteArray = authed("GET", "/images/$imageId/thumb").body

    // ---- Shares ----

    suspend fun shares(): SharesResponse {
        val res = authed("GET", "/shares")
        return appJson.decodeFromString(SharesResponse.serializer(), res.text())
    }

    suspend fun createShare(request: CreateShareRequest) {
        val body = appJson.encodeToString(CreateShareRequest.serializer(), request).toRequestBody(JSON)
        authed("POST", "/shares", body = body)
    }

    /**
     * Like uploadImage, but with a second header for the encrypted source.
     */
    suspend fun uploadShareItem(shareId: String, itemId: String, encrypted: ByteArray, encMeta: String, encSource: String) {
        authed(
            "POST",
            "/shares/$shareId/items/$itemId",
            body = encrypted.toRequestBody(OCTET_STREAM),
            headers = mapOf("X-Encrypted-Meta" to encMeta, "X-Encrypted-Source" to encSource),
        )
    }

    suspend fun putShareThumb(shareId: String, itemId: String, encrypted: ByteArray) {
        authed("PUT", "/shares/$shareId/items/$itemId/thumb", body = encrypted.toRequestBody(OCTET_STREAM))
    }

    suspend fun publishShare(shareId: String) {
        // An empty body is sent because OkHttp rejects a POST with a null body.
        authed("POST", "/shares/$shareId/publish", body = ByteArray(0).toRequestBody(JSON))
    }

    suspend fun setShareExpiry(shareId: String, expiresInDays: Int?): ShareSummary {
        val body = appJson.encodeToString(ShareExpiryRequest.serializer(), ShareExpiryRequest(expiresInDays)).toRequestBody(JSON)
        val res = authed("PATCH", "/shares/$shareId", body = body)
        // The updated summary is read from the response's share field.
        return appJson.decodeFromString(ShareResponse.serializer(), res.text()).share
    }

    suspend fun deleteShare(shareId: String) {
        authed("DELETE", "/shares/$shareId")
    }

    // ---- Core request plumbing ----

    /**
     * Make an authenticated request, refreshing the access token once on 401. Throws
     * [SessionExpiredException] if the refresh token is also rejected.
     */
    private suspend fun authed(
        method: String,
        path: String,
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResult {
        // The server URL is checked first, so a signed-out client expires before any token work.
        val base = vault.serverUrl ?: expire()
        // If no token is held in memory, for example right after construction, refresh(null)
        // fetches one.
        val token = accessToken ?: refresh(null)
        var res = send(buildRequest(base, path, method, body, headers, token))
        // Example: token A gets a 401 and refresh(A) runs. If another coroutine already stored B,
        // refresh returns B with no network call; otherwise it fetches B. The retry uses B, and a
        // second 401 ends the session.
        if (res.code == 401) {
            val renewed = refresh(token)
            res = send(buildRequest(base, path, method, body, headers, renewed))
            if (res.code == 401) expire()
        }
        // Any non-2xx result left after the retry becomes an ApiException that carries the
        // server's error text.
        if (!res.ok) throw ApiException(res.code, res.errorMessage())
        return res
    }

    private fun buildRequest(base: String, path: String, method: String, body: RequestBody?, headers: Map<String, String>, token: String): Request {
        // path is appended after /api, so callers pass it with a leading slash.
        val builder = Request.Builder()
            .url("$base/api$path")
            .method(method, body)
            .header("Authorization", "Bearer $token")
        // header() replaces existing values, so a caller's header would override Authorization.
        headers.forEach { (k, v) -> builder.header(k, v) }
        return builder.build()
    }

    /**
     * The blocking execute runs on the IO dispatcher. The whole body is read into memory, and
     * `use` closes the response. A missing body becomes an empty array.
     */
    private suspend fun send(req: Request): HttpResult = withContext(Dispatchers.IO) {
        http.newCall(req).execute().use { resp ->
            HttpResult(resp.code, resp.body?.bytes() ?: ByteArray(0))
        }
    }

    /**
     * Expects a JSON object with a string "error". Any parse failure, a missing key (the !!
     * throws) or a non-primitive falls back to "Request failed (code)", so an HTML 502 page yields
     * "Request failed (502)".
     */
    private fun HttpResult.errorMessage(): String = try {
        appJson.parseToJsonElement(text()).jsonObject["error"]!!.jsonPrimitive.content
    } catch (_: Exception) {
        "Request failed ($code)"
    }

    private class HttpResult(val code: Int, val body: ByteArray) {
        val ok: Boolean get() = code in 200..299
        fun text(): String = String(body, Charsets.UTF_8)
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private val OCTET_STREAM = "application/octet-stream".toMediaType()

        fun normalizeServerUrl(input: String): String {
            val trimmed = input.trim().trimEnd('/')
            require(trimmed.isNotEmpty()) { "Server address is required" }
            return if (trimmed.contains("://")) trimmed else "https://$trimmed"
        }
    }
}
