/*
 * Installs AndroidKeyStoreStub, starts the server with use so it is closed even when a step
 * throws, and launches MainActivity. It waits for the "Server address" field and replaces its text
 * with the server URL. It then walks the unmerged semantics tree level by level, printing plain
 * texts and, in brackets, editable texts. Finally it draws the window's decor view into a bitmap
 * and writes it as PNG.
 */
package com.example.photovault

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.photovault.stubs.AndroidKeyStoreStub
import com.example.photovault.stubs.VaultServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): the server stand-in on 127.0.0.1 at the port the vault.port setting
 * gives, and the real App and MainActivity under Robolectric pointed at it. It prints the texts of
 * the first screen and saves a screenshot of it. Not a test: surefire runs it only by name.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Installed before MainActivity is launched.
        AndroidKeyStoreStub.install()
        // The port comes from the vault.port system property, default 8080; toInt throws on a
        // value that is not a number.
        VaultServer(System.getProperty("vault.port", "8080").toInt()).start().use { server ->
            println("Vault server stand-in: ${server.url}")
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            // Waits up to 10 seconds for the field to appear.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Server address").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Server address").performTextReplacement(server.url)
            compose.waitForIdle()
            println("First screen:")
            // Breadth first: each element is one level's nodes, the next level is all their
            // children, and ifEmpty turns an empty level into null, which ends the sequence;
            // flatten then yields the nodes in that order.
            compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            }.forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
                // Brackets set field contents apart from labels in the output.
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            }
            // Resolved against the working directory.
            val png = File("target/start-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's current size; pixels are drawn because the
                // class uses native graphics mode.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality argument of 100 has no effect.
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $png")
        }
    }
}
