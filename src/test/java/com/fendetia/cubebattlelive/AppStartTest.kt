/*
 * Launches the app against the stub server and checks the start screen: the timer's hold prompt,
 * and one label for each CblSection entry. It then writes a PNG of the root node and prints every
 * text on screen, so each run leaves a record of what the shell showed. The companion's
 * @BeforeClass starts the server before any test in the class, so the application can read the
 * server's address when it is created.
 */
package com.fendetia.cubebattlelive

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.SemanticsMatcher
import com.fendetia.cubebattlelive.ui.shell.CblSection
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1, and the README's start command: the app starts into the shell, every section listed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = AppRule()

    @Test
    fun startShowsShellWithEverySection() {
        // Resets before launching, so the screen does not carry a session or solves over from an
        // earlier test.
        TestApp.resetDevice()
        TestApp.launch()
        // The hold prompt marks that the shell has composed with the Timer showing; the label
        // checks only run after that.
        compose.waitForText("Hold, then lift to start")
        CblSection.entries.forEach { compose.onNodeWithText(it.label).assertExists() }

        val shot = File("target/start-screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the file.
        shot.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // useUnmergedTree = true keeps texts that the merged tree would fold into a clickable
        // parent as separate nodes, so each string is listed.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("Cube Battle Live is showing (screenshot: ${shot.absolutePath}):\n" + texts.joinToString("\n") { "  $it" })
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
