package com.example.photovault

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.exifinterface.media.ExifInterface
import dalvik.system.CloseGuard
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.photovault.crypto.VaultCrypto
import com.example.photovault.net.FolderMeta
import com.example.photovault.net.ImageMeta
import com.example.photovault.net.appJson
import com.example.photovault.stubs.AndroidKeyStoreStub
import com.example.photovault.stubs.VaultServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Runs the real App and MainActivity against the server stand-in, with the Keystore stand-in. */
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()

    lateinit var server: VaultServer
    val app: App get() = ApplicationProvider.getApplicationContext()
    val graph: AppGraph get() = app.graph

    @Before fun startStandIns() {
        // WorkManager's test database is never closed; its leak warnings would drown the output.
        CloseGuard.setEnabled(false)
        // The compose rule's dispatcher is unconfined: a screen's coroutine resumes on the worker
        // that ended its server call and may recompose there, where a phone would be on the main
        // thread. Lifecycle's main-thread check counts those workers as the main thread.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() =
                super.isMainThread() || Thread.currentThread().name.startsWith("DefaultDispatcher-worker")
        })
        AndroidKeyStoreStub.install()
        server = VaultServer().start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After fun stopServer() = server.close()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** A new AppGraph from what is stored, as after the process restarts. */
    fun restart(): ActivityScenario<MainActivity> {
        app.onCreate()
        return launch()
    }

    /** Waits for a node showing [text], or described by it, as icons and images are. */
    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val matcher = hasText(text, substring) or hasContentDescription(text, substring)
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    /** Pull to refresh: a slow drag from the top of the screen's list to well below it. */
    fun pullToRefresh() = compose.onAllNodes(hasScrollAction())[0].performTouchInput {
        swipe(Offset(centerX, top + 5), Offset(centerX, top + 600), durationMillis = 1000)
    }

    fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Scrolls the node into view first where it sits in a scrolling column. */
    fun click(text: String) = waitFor(text).let { node ->
        if (runCatching { node.assert(hasAnyAncestor(hasScrollAction())) }.isSuccess) node.performScrollTo()
        node.performClick()
    }

    fun signUp(email: String = EMAIL, password: String = PASSWORD, register: Boolean = true) {
        type("Server address", server.url)
        type("Email", email)
        type("Password", password)
        click(if (register) "Create account" else "Log in")
    }

    /** Signs up and creates a first master key, skipping the recovery code: lands in the browser. */
    fun openVault(key: String = MASTER_KEY): ActivityScenario<MainActivity> {
        val scenario = launch()
        signUp()
        waitFor("Create master key")
        type("Choose a master key", key)
        type("Repeat master key", key)
        click("Create")
        click("Save later")
        waitFor("Root")
        return scenario
    }

    /** Stores an image in a folder as the app does: encrypted name and bytes, and a thumbnail. */
    fun upload(folderId: Long, name: String, bytes: ByteArray): String = runBlocking {
        val key = graph.vault.masterKey!!
        val id = UUID.randomUUID().toString()
        val meta = appJson.encodeToString(ImageMeta.serializer(), ImageMeta(name, "image/jpeg", bytes.size.toLong()))
        graph.api.uploadImage(
            folderId, id, VaultCrypto.encrypt(key, bytes, VaultCrypto.imageBlobAad(id)),
            VaultCrypto.encryptJson(key, meta, VaultCrypto.imageMetaAad(id)),
        )
        graph.api.putThumb(id, VaultCrypto.encrypt(key, bytes, VaultCrypto.imageThumbAad(id)))
        id
    }

    fun createFolder(parentId: Long, name: String): Long = runBlocking {
        val meta = appJson.encodeToString(FolderMeta.serializer(), FolderMeta(name))
        graph.api.createFolder(parentId, VaultCrypto.encryptJson(graph.vault.masterKey!!, meta, VaultCrypto.FOLDER_META_AAD)).id
    }

    fun rootId(): Long = runBlocking { graph.api.folder(null).folder.id }

    fun connect(method: String, path: String, body: String, token: String?) =
        (URL(server.url + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            outputStream.use { it.write(body.toByteArray()) }
        }

    fun http(method: String, path: String, body: String, token: String? = null): String =
        connect(method, path, body, token).inputStream.use { String(it.readBytes()) }

    fun status(method: String, path: String, body: String): Int = connect(method, path, body, null).responseCode

    companion object {
        const val EMAIL = "ann@example.com"
        const val PASSWORD = "account-pass"
        const val MASTER_KEY = "correct horse battery"

        /** A real JPEG, written by the JDK, with camera and GPS details added by ExifInterface. */
        fun photo(gps: Boolean = true): ByteArray {
            val out = ByteArrayOutputStream()
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out)
            val file = File.createTempFile("photo", ".jpg").apply { writeBytes(out.toByteArray()) }
            ExifInterface(file).apply {
                setAttribute(ExifInterface.TAG_MAKE, "Canon")
                setAttribute(ExifInterface.TAG_MODEL, "Canon EOS R6")
                setAttribute(ExifInterface.TAG_F_NUMBER, "2.8")
                setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004")
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:03:12 14:05:09")
                if (gps) setLatLong(48.8584, 2.2945)
                saveAttributes()
            }
            return file.readBytes().also { file.delete() }
        }
    }
}
