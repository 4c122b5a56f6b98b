/*
 * Checks the Profile section (stats from a local solve, a profile QR code, WCA ID entry and a
 * resent verification email) and the Settings section, whose switches and event pick must reach
 * the server's preferences and the Timer screen. The toggle helper picks a switch by its position
 * among the toggleable nodes on screen. The Settings test therefore depends on the order in which
 * that screen lays out its switches.
 */
package com.fendetia.cubebattlelive

import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.util.QrCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 13 and 14: the profile, and settings that reach the timer and the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
    @get:Rule val compose = AppRule()

    /**
     * index counts toggleable nodes in semantics order; performScrollTo brings a switch lower on
     * the screen into view before the click.
     */
    private fun toggle(index: Int) = compose.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    @Test
    fun profileShowsStatsConnectsWcaAndResendsVerification() {
        TestApp.resetDevice()
        val name = TestApp.signUp()
        // A local 12,340 ms solve, shown in the profile stats as 12.34.
        TestApp.container.solveRepository.addSolve(SolveRecord.create(CubeEvent.THREE_BY_THREE, "R U", 12_340, SolvePenalty.NONE))
        TestApp.launch()
        compose.tap("Profile")
        compose.waitForText("@$name")
        compose.waitForText("12.34")
        // A 420 by 420 pixel image; !! fails the test if generate returns null.
        val qr = QrCode.generate("cbl://profile/$name", 420)!!
        val pixels = IntArray(420 * 420).also { qr.getPixels(it, 0, 420, 0, 0, 420, 420) }
        // The image may hold only pure black and pure white pixels.
        assertEquals(setOf(Color.BLACK, Color.WHITE), pixels.toSet())

        compose.onNodeWithText("WCA ID").performTextInput("abc")
        compose.tap("Save WCA")
        // "abc" is rejected with a format message rather than saved.
        compose.waitForText("A WCA ID looks like 2019ABCD01.")
        compose.onNodeWithText("WCA ID").performTextClearance()
        // Spaces and lower case are accepted: the connected ID shows as 2019ABCD01, trimmed and
        // upper-cased.
        compose.onNodeWithText("WCA ID").performTextInput(" 2019abcd01 ")
        compose.tap("Save WCA")
        compose.waitForText("WCA profile connected.")
        compose.onNodeWithText("2019ABCD01").assertExists()

        compose.tap("Send")
        compose.waitForText("Verification email sent.")
    }

    @Test
    fun settingsChangeWhatTheTimerAndTheServerSee() {
        TestApp.resetDevice()
        TestApp.signUp()
        TestApp.launch()
        compose.tap("Settings")
        // The wait below expects this second switch to turn the server's tournamentAlerts
        // preference off.
        toggle(1)
        // Each pass of waitFor asks the server again through runBlocking, until the change has
        // been sent.
        compose.waitFor { runBlocking { !TestApp.container.api.preferences().preferences.tournamentAlerts } }

        compose.tap("Pyraminx")
        assertEquals(CubeEvent.PYRAMINX, TestApp.container.userPrefsRepository.selectedEvent.value)
        // After the first switch, the Timer shows "Tap to inspect" in place of the hold prompt;
        // switching it again brings the hold prompt back.
        toggle(0)
        compose.tap("Timer")
        compose.waitForText("Tap to inspect")
        // A Pyraminx scramble: ten turns of U, L, R and B, then up to four tips.
        val pyraminx = Regex("([ULRB]'? ){9}[ULRB]'?( [ulrb]'?)*")
        // Passes if any node has a text entry that matches the whole pattern.
        compose.onNode(SemanticsMatcher("Pyraminx scramble") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { pyraminx.matches(it.text) }
        }).assertExists()
        toggle(0)
        compose.waitForText("Hold, then lift to start")

        compose.tap("Settings")
        compose.tap("Sync now")
        // "Last sync: not yet" disappears once a sync has finished and recorded its time.
        compose.waitFor { compose.onAllNodesWithText("Last sync: not yet").fetchSemanticsNodes().isEmpty() }
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
