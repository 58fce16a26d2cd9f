/**
 * A stand-in for the PhotoVault vault server, used by the tests and the start.
 *
 * The real server can't be had here, so this small replacement serves every endpoint that
 * ApiClient calls on the JDK's built-in HTTP server. All state lives in memory and each
 * account's data is kept apart. Every answer is computed from what the app sent earlier; nothing
 * is canned, so the app sees the same behaviour it would see against the real server.
 */
package com.example.photovault.stubs

import com.example.photovault.net.CreateFolderRequest
import com.example.photovault.net.CreateShareRequest
import com.example.photovault.net.Folder
import com.example.photovault.net.FolderContents
import com.example.photovault.net.FolderResponse
import com.example.photovault.net.ImageSummary
import com.example.photovault.net.KeyParams
import com.example.photovault.net.KeySetupRequest
import com.example.photovault.net.KeyUpgradeRequest
import com.example.photovault.net.LoginRequest
import com.example.photovault.net.PassphraseRequest
import com.example.photovault.net.RecoveryParams
import com.example.photovault.net.RecoveryRequest
import com.example.photovault.net.RefreshRequest
import com.example.photovault.net.RefreshResponse
import com.example.photovault.net.Session
import com.example.photovault.net.ShareExpiryRequest
import com.example.photovault.net.ShareQuota
import com.example.photovault.net.ShareResponse
import com.example.photovault.net.ShareSummary
import com.example.photovault.net.SharesResponse
import com.example.photovault.net.User
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Serves the vault API on 127.0.0.1; [port] 0 picks a free port, which [port] then reports. */
class VaultServer(port: Int = 0) : AutoCloseable {
    // One lock guards all state below; requests are short and in-memory, so coarse locking is
    // simpler than per-account locks and cannot deadlock.
    private val lock = Any()
    private val random = SecureRandom()
    private val executor = Executors.newCachedThreadPool()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
        // Without an executor HttpServer handles one request at a time, which would stall the
        // app's concurrent uploads.
        it.executor = executor
        it.createContext("/") { exchange -> handle(exchange) }
    }

    /** The bound port, which differs from the constructor argument when 0 was given. */
    val port: Int = server.address.port

    val url: String get() = "http://127.0.0.1:${this.port}"

    private val accounts = HashMap<String, Account>()
    private val accountsById = HashMap<Int, Account>()
    private val accessTokens = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Grant>()
    private val shares = LinkedHashMap<String, StoredShare>()
    private var nextUserId = 1
    private var nextFolderId = 1L
    private var nextSessionId = 1L

    fun start(): VaultServer = apply { server.start() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Forgets every issued access token, so the next authed call gets 401 and must refresh. */
    fun revokeAccessTokens() {
        synchronized(lock) { accessTokens.clear() }
    }

    /** A share's stored items: item id to its encrypted body and encrypted meta. */
    fun shareItems(shareId: String): Map<String, Pair<ByteArray, String>> = synchronized(lock) {
        // Copies keep a test from mutating the stored bodies through the returned arrays.
        shares[shareId]?.items?.mapValues { (_, item) -> item.body.copyOf() to item.encMeta } ?: emptyMap()
    }

    fun shareExists(shareId: String): Boolean = synchronized(lock) { shareId in shares }

    // ---- Plumbing ----

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                val request = Request(
                    method = exchange.requestMethod.uppercase(),
                    segments = exchange.requestURI.path.split('/').filter { it.isNotEmpty() },
                    headers = exchange.requestHeaders,
                    body = exchange.requestBody.readBytes(),
                )
                synchronized(lock) { route(request) }
            } catch (e: HttpError) {
                failure(e.status, e.message ?: "Error")
            } catch (_: IllegalArgumentException) {
                // SerializationException extends IllegalArgumentException, so malformed or
                // incomplete JSON bodies end up here.
                failure(400, "Bad request")
            } catch (e: Exception) {
                failure(500, e.message ?: e.javaClass.simpleName)
            }
            send(exchange, reply)
        } catch (_: Exception) {
            // The client went away while the answer was being written; there is no one to tell.
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        // HttpServer reads a length of 0 as "chunked", so an empty body must be announced as -1.
        val length = if (reply.body.isEmpty()) -1L else reply.body.size.toLong()
        exchange.sendResponseHeaders(reply.status, length)
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(req: Request): Reply {
        val s = req.segments
        if (s.size < 2 || s[0] != "api") throw HttpError(404, "Not found")
        if (s[1] == "auth") return routeAuth(req, s.drop(2))
        val a = authenticate(req)
        val p = s.drop(1)
        val m = req.method
        return when {
            m == "GET" && p.matches("keys") ->
                encoded(KeyParams.serializer(), a.keys ?: throw HttpError(404, "No keys"))
            m == "PUT" && p.matches("keys") -> setupKeys(a, req)
            m == "POST" && p.matches("keys", "upgrade") -> upgradeKeys(a, req)
            m == "PUT" && p.matches("keys", "passphrase") -> changePassphrase(a, req)
            m == "PUT" && p.matches("keys", "recovery") -> setRecovery(a, req)
            m == "GET" && p.matches("folders", "root") -> folderContents(a, a.rootId)
            m == "GET" && p.matches("folders", "*") -> folderContents(a, p[1].toLongOrNull())
            m == "POST" && p.matches("folders") -> createFolder(a, req)
            m == "POST" && p.matches("folders", "*", "images", "*") -> uploadImage(a, p[1], p[3], req)
            m == "PUT" && p.matches("images", "*", "thumb") -> {
                imageOf(a, p[1]).thumb = req.body
                jsonReply(EMPTY)
            }
            m == "GET" && p.matches("images", "*", "thumb") ->
                raw(imageOf(a, p[1]).thumb ?: throw HttpError(404, "Thumbnail not found"))
            m == "GET" && p.matches("images", "*", "blob") -> raw(imageOf(a, p[1]).body)
            m == "GET" && p.matches("shares") -> listShares(a)
            m == "POST" && p.matches("shares") -> createShare(a, req)
            m == "POST" && p.matches("shares", "*", "items", "*") -> uploadShareItem(a, p[1], p[3], req)
            m == "PUT" && p.matches("shares", "*", "items", "*", "thumb") -> {
                val item = shareOf(a, p[1]).items[p[3]] ?: throw HttpError(404, "Item not found")
                item.thumb = req.body
                jsonReply(EMPTY)
            }
            m == "POST" && p.matches("shares", "*", "publish") -> {
                val share = shareOf(a, p[1])
                if (share.items.isEmpty()) throw HttpError(400, "Share has no items")
                share.published = true
                jsonReply(EMPTY)
            }
            m == "PATCH" && p.matches("shares", "*") -> setShareExpiry(a, p[1], req)
            m == "DELETE" && p.matches("shares", "*") -> {
                shares.remove(shareOf(a, p[1]).request.id)
                jsonReply(EMPTY)
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    // ---- Accounts and sessions ----

    private fun routeAuth(req: Request, p: List<String>): Reply {
        if (req.method != "POST" || p.size != 1) throw HttpError(404, "Not found")
        return when (p[0]) {
            "register" -> register(decode(LoginRequest.serializer(), req))
            "login" -> login(decode(LoginRequest.serializer(), req))
            "refresh" -> {
                // Removing the spent token before issuing new ones makes rotation one-shot: a
                // replayed token is simply unknown from then on.
                val grant = refreshTokens.remove(decode(RefreshRequest.serializer(), req).refreshToken)
                    ?: throw HttpError(401, "Invalid or expired refresh token")
                val rotated = RefreshResponse(issue(accessTokens, grant), issue(refreshTokens, grant))
                encoded(RefreshResponse.serializer(), rotated)
            }
            "logout" -> {
                // Logout is idempotent, so an unknown token still answers 200.
                refreshTokens.remove(decode(RefreshRequest.serializer(), req).refreshToken)?.let { grant ->
                    accessTokens.values.removeAll { it.sessionId == grant.sessionId }
                }
                jsonReply(EMPTY)
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    private fun register(body: LoginRequest): Reply {
        val email = body.email.trim()
        if (email.isEmpty() || body.password.isEmpty()) throw HttpError(400, "Email and password are required")
        if (email.lowercase() in accounts) throw HttpError(409, "This email is already registered")
        val root = StoredFolder(nextFolderId++, null, null, stamp(now()))
        val salt = randomBytes(16)
        val account = Account(User(nextUserId++, email), salt, passwordHash(salt, body.password), root.id)
        account.folders[root.id] = root
        accounts[email.lowercase()] = account
        accountsById[account.user.id] = account
        return encoded(Session.serializer(), startSession(account))
    }

    private fun login(body: LoginRequest): Reply {
        val email = body.email.trim()
        if (email.isEmpty() || body.password.isEmpty()) throw HttpError(400, "Email and password are required")
        val account = accounts[email.lowercase()]
        val matches = account != null &&
            MessageDigest.isEqual(account.passwordHash, passwordHash(account.passwordSalt, body.password))
        // One message for both cases, so the answer does not reveal which emails are registered.
        if (account == null || !matches) {
            throw HttpError(401, "Wrong email or password")
        }
        return encoded(Session.serializer(), startSession(account))
    }

    private fun startSession(account: Account): Session {
        // Tokens of one login share a session id, so logout can drop exactly that login's tokens.
        val grant = Grant(account.user.id, nextSessionId++)
        return Session(issue(accessTokens, grant), account.user, issue(refreshTokens, grant))
    }

    private fun issue(tokens: MutableMap<String, Grant>, grant: Grant): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))
        tokens[token] = grant
        return token
    }

    private fun authenticate(req: Request): Account {
        val token = req.headers.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }
            ?.removePrefix("Bearer ")
            ?.trim()
        val grant = token?.let { accessTokens[it] } ?: throw HttpError(401, "Unauthorized")
        return accountsById[grant.userId] ?: throw HttpError(401, "Unauthorized")
    }

    // ---- Key material ----

    /**
     * Current clients send a KeySetupRequest. Legacy clients sent bare KeyParams, with neither a
     * wrapped key nor a proof; the app upgrades such an account on its first unlock.
     */
    private fun setupKeys(a: Account, req: Request): Reply {
        if (a.keys != null) throw HttpError(409, "Keys are already set up")
        val current = codec.parseToJsonElement(String(req.body, Charsets.UTF_8)).jsonObject.containsKey("keyProofHash")
        val keys = if (current) {
            val body = decode(KeySetupRequest.serializer(), req)
            a.keyProofHash = body.keyProofHash.lowercase()
            KeyParams(body.salt, body.iterations, body.verifier, body.wrappedKey)
        } else {
            decode(KeyParams.serializer(), req).copy(wrappedKey = null, recovery = null)
        }
        a.keys = keys
        return encoded(KeyParams.serializer(), keys)
    }

    private fun upgradeKeys(a: Account, req: Request): Reply {
        val body = decode(KeyUpgradeRequest.serializer(), req)
        val keys = a.keys ?: throw HttpError(404, "No keys")
        // The verifier stays, since it was made with the data key, which an upgrade does not change.
        val upgraded = keys.copy(salt = body.salt, iterations = body.iterations, wrappedKey = body.wrappedKey)
        a.keys = upgraded
        a.keyProofHash = body.keyProofHash.lowercase()
        return encoded(KeyParams.serializer(), upgraded)
    }

    private fun changePassphrase(a: Account, req: Request): Reply {
        val body = decode(PassphraseRequest.serializer(), req)
        val keys = checkProof(a, body.keyProof)
        val rewrapped = keys.copy(salt = body.salt, iterations = body.iterations, wrappedKey = body.wrappedKey)
        a.keys = rewrapped
        return encoded(KeyParams.serializer(), rewrapped)
    }

    private fun setRecovery(a: Account, req: Request): Reply {
        val body = decode(RecoveryRequest.serializer(), req)
        val keys = checkProof(a, body.keyProof)
        val withRecovery = keys.copy(recovery = RecoveryParams(body.salt, body.wrappedKey))
        a.keys = withRecovery
        return encoded(KeyParams.serializer(), withRecovery)
    }

    /** The app sends the base64 login key, and setup stored the hex SHA-256 of its raw bytes. */
    private fun checkProof(a: Account, keyProof: String): KeyParams {
        val keys = a.keys
        val stored = a.keyProofHash
        val bytes = runCatching { Base64.getDecoder().decode(keyProof) }.getOrNull()
        if (keys == null || stored == null || bytes == null ||
            !MessageDigest.isEqual(sha256Hex(bytes).toByteArray(), stored.toByteArray())
        ) {
            throw HttpError(403, "Key proof does not match")
        }
        return keys
    }

    // ---- Folders and images ----

    private fun folderOf(a: Account, id: Long?): StoredFolder =
        id?.let { a.folders[it] } ?: throw HttpError(404, "Folder not found")

    private fun imageOf(a: Account, id: String): StoredImage = a.images[id] ?: throw HttpError(404, "Image not found")

    private fun view(a: Account, f: StoredFolder) = Folder(
        id = f.id,
        parentId = f.parentId,
        encMeta = f.encMeta,
        createdAt = f.createdAt,
        updatedAt = f.createdAt,
        folderCount = a.folders.values.count { it.parentId == f.id },
        imageCount = a.images.values.count { it.folderId == f.id },
    )

    private fun folderContents(a: Account, id: Long?): Reply {
        val folder = folderOf(a, id)
        val path = generateSequence(folder) { f -> f.parentId?.let { a.folders[it] } }.toList().asReversed()
        val contents = FolderContents(
            folder = view(a, folder),
            path = path.map { view(a, it) },
            folders = a.folders.values.filter { it.parentId == folder.id }.sortedBy { it.id }.map { view(a, it) },
            // LinkedHashMap keeps insertion order, which is the upload order the app expects.
            images = a.images.entries.filter { it.value.folderId == folder.id }.map { (imageId, img) ->
                ImageSummary(imageId, img.encMeta, img.body.size.toLong(), img.thumb != null, img.createdAt)
            },
        )
        return encoded(FolderContents.serializer(), contents)
    }

    private fun createFolder(a: Account, req: Request): Reply {
        val body = decode(CreateFolderRequest.serializer(), req)
        val parent = folderOf(a, body.parentId)
        val folder = StoredFolder(nextFolderId++, parent.id, body.encMeta, stamp(now()))
        a.folders[folder.id] = folder
        return encoded(FolderResponse.serializer(), FolderResponse(view(a, folder)), status = 201)
    }

    private fun uploadImage(a: Account, folderId: String, imageId: String, req: Request): Reply {
        val folder = folderOf(a, folderId.toLongOrNull())
        val encMeta = req.headers.getFirst("X-Encrypted-Meta") ?: throw HttpError(400, "Missing X-Encrypted-Meta")
        if (imageId in a.images) throw HttpError(409, "Image already exists")
        a.images[imageId] = StoredImage(folder.id, encMeta, req.body, stamp(now()))
        return jsonReply(buildJsonObject { put("id", imageId) }, status = 201)
    }

    // ---- Shares ----

    /** Share ids are global, since links name them, but another account's share reads as unknown. */
    private fun shareOf(a: Account, id: String): StoredShare =
        shares[id]?.takeIf { it.ownerId == a.user.id } ?: throw HttpError(404, "Share not found")

    private fun summary(share: StoredShare, now: LocalDateTime): ShareSummary {
        val expiresAt = share.expiresAt
        return ShareSummary(
            id = share.request.id,
            encOwnerMeta = share.request.encOwnerMeta,
            hasPassword = share.request.hasPassword,
            itemCount = share.items.size,
            size = share.items.values.sumOf { it.body.size.toLong() },
            createdAt = share.createdAt,
            expiresAt = expiresAt?.let(::stamp),
            expired = expiresAt != null && !expiresAt.isAfter(now),
        )
    }

    private fun createShare(a: Account, req: Request): Reply {
        val body = decode(CreateShareRequest.serializer(), req)
        if (body.id.isBlank()) throw HttpError(400, "Share id is required")
        if (body.id in shares) throw HttpError(409, "Share already exists")
        val now = now()
        val share = StoredShare(a.user.id, body, stamp(now))
        share.expiresAt = body.expiresInDays?.let { now.plusDays(it.toLong()) }
        shares[body.id] = share
        return encoded(ShareResponse.serializer(), ShareResponse(summary(share, now)), status = 201)
    }

    private fun uploadShareItem(a: Account, shareId: String, itemId: String, req: Request): Reply {
        val share = shareOf(a, shareId)
        val encMeta = req.headers.getFirst("X-Encrypted-Meta") ?: throw HttpError(400, "Missing X-Encrypted-Meta")
        val encSource = req.headers.getFirst("X-Encrypted-Source") ?: throw HttpError(400, "Missing X-Encrypted-Source")
        if (itemId in share.items) throw HttpError(409, "Item already exists")
        share.items[itemId] = StoredItem(req.body, encMeta, encSource)
        return jsonReply(buildJsonObject { put("id", itemId) }, status = 201)
    }

    private fun listShares(a: Account): Reply {
        val now = now()
        // Shares are kept in creation order, so reversing gives newest first even within one second.
        val mine = shares.values.filter { it.ownerId == a.user.id }.reversed()
        val used = mine.sumOf { share -> share.items.values.sumOf { it.body.size.toLong() } }
        val response = SharesResponse(mine.map { summary(it, now) }, ShareQuota(used, SHARE_QUOTA_BYTES))
        return encoded(SharesResponse.serializer(), response)
    }

    private fun setShareExpiry(a: Account, shareId: String, req: Request): Reply {
        val body = decode(ShareExpiryRequest.serializer(), req)
        val share = shareOf(a, shareId)
        val now = now()
        share.expiresAt = body.expiresInDays?.let { now.plusDays(it.toLong()) }
        return encoded(ShareResponse.serializer(), ShareResponse(summary(share, now)))
    }

    // ---- Helpers ----

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    private fun passwordHash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(salt + password.toByteArray(Charsets.UTF_8))

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // Truncating to whole seconds keeps stored instants equal to what the formatted strings show.
    private fun now(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)

    private fun stamp(time: LocalDateTime): String = time.format(STAMP)

    private fun <T> decode(serializer: KSerializer<T>, req: Request): T =
        codec.decodeFromString(serializer, req.body.decodeToString())

    private fun <T> encoded(serializer: KSerializer<T>, value: T, status: Int = 200): Reply =
        Reply(status, codec.encodeToString(serializer, value).encodeToByteArray())

    private fun jsonReply(body: JsonObject, status: Int = 200): Reply =
        Reply(status, body.toString().encodeToByteArray())

    private fun raw(bytes: ByteArray): Reply = Reply(200, bytes, "application/octet-stream")

    private fun failure(status: Int, message: String): Reply =
        jsonReply(buildJsonObject { put("error", message) }, status)

    /** Matches path segments against a pattern in which "*" stands for any single segment. */
    private fun List<String>.matches(vararg pattern: String): Boolean =
        size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == this[it] }

    // ---- State types ----

    private class Account(val user: User, val passwordSalt: ByteArray, val passwordHash: ByteArray, val rootId: Long) {
        var keys: KeyParams? = null
        var keyProofHash: String? = null
        val folders = LinkedHashMap<Long, StoredFolder>()
        val images = LinkedHashMap<String, StoredImage>()
    }

    private class StoredFolder(val id: Long, val parentId: Long?, val encMeta: String?, val createdAt: String)

    private class StoredImage(val folderId: Long, val encMeta: String, val body: ByteArray, val createdAt: String) {
        var thumb: ByteArray? = null
    }

    /** Keeps the whole request, since a real server stores the public meta and key for viewers. */
    private class StoredShare(val ownerId: Int, val request: CreateShareRequest, val createdAt: String) {
        var expiresAt: LocalDateTime? = null
        var published = false
        val items = LinkedHashMap<String, StoredItem>()
    }

    private class StoredItem(val body: ByteArray, val encMeta: String, val encSource: String) {
        var thumb: ByteArray? = null
    }

    private class Grant(val userId: Int, val sessionId: Long)

    private class Request(val method: String, val segments: List<String>, val headers: Headers, val body: ByteArray)

    private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    private class HttpError(val status: Int, message: String) : Exception(message)

    companion object {
        private const val SHARE_QUOTA_BYTES = 1_073_741_824L
        private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val EMPTY = JsonObject(emptyMap())

        // explicitNulls = false lets requests that omit a nullable key (such as expiresInDays)
        // decode as null, and encodeDefaults keeps zero counts visible in the answers.
        private val codec = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }

        /** Runs the stand-in on 127.0.0.1 at the port in args[0] (default 8080) until the JVM ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = VaultServer(args.firstOrNull()?.toInt() ?: 8080).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            println(server.url)
            // Nothing ever counts the latch down; waiting on it keeps main blocked on purpose.
            CountDownLatch(1).await()
        }
    }
}
