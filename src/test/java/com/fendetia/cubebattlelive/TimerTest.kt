/*
 * Drives the Timer screen with raw touches on its face, moving Robolectric's main-looper clock
 * with idle to time the hold and the solve. The tests check that a solve lands in Sessions with
 * its penalty and can be deleted, and that a ranked Ao5 shows its result and submits only once
 * signed in. TimerEngine's phase rules are checked on the engine itself. Measured times come from
 * the looper clock, so they land at or slightly above the idled amounts.
 */
package com.fendetia.cubebattlelive

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.timer.TimerEngine
import com.fendetia.cubebattlelive.timer.TimerEngine.Phase
import com.fendetia.cubebattlelive.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5 and 6: timing solves and a ranked attempt on the Timer screen; the engine's rules. */
@RunWith(RobolectricTestRunner::class)
class TimerTest {
    @get:Rule val compose = AppRule()

    /** Press the face, hold until it is ready, lift, let [ms] pass and press again. */
    private fun timeSolve(ms: Long) {
        // The face is whichever prompt is showing, before the first solve or between solves;
        // touches go to the centre of its bounds.
        val face: Offset = compose.onNode(hasText("Hold, then lift to start") or hasText("Tap for the next solve"))
            .performScrollTo().fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { down(face) }
        // A 600 ms hold arms the timer; the engine test shows that 300 ms does not.
        idle(600)
        compose.onRoot().performTouchInput { up() }
        idle(ms)
        // The next press on the face stops the running timer.
        compose.onRoot().performTouchInput { down(face) }
        compose.onRoot().performTouchInput { up() }
    }

    @Test
    fun timedSolveOfTheChosenEventLandsInSessionsAndTakesPenaltyAndDelete() {
        TestApp.resetDevice()
        TestApp.launch()
        compose.tap("2×2")
        timeSolve(12_340)
        compose.waitForText("Tap for the next solve")
        compose.tap("+2")
        compose.tap("Sessions")
        compose.onNodeWithText("+2").assertExists()
        val solve = TestApp.container.solveRepository.solves.value.single()
        assertEquals(CubeEvent.TWO_BY_TWO.apiValue, solve.event)
        // The raw time is at least the idled 12,340 ms, with slack for clock time added by the UI
        // steps.
        assertTrue(solve.rawTimeMs in 12_340..12_600)
        // Sessions shows the raw time plus the 2,000 ms penalty.
        compose.waitForText(TimeFormat.solveMs(solve.rawTimeMs + 2_000))

        compose.tap("Timer")
        compose.tap("Delete")
        compose.tap("Sessions")
        compose.waitForText("No solves yet for 2×2.", substring = true)
    }

    @Test
    fun rankedAo5ShowsItsResultAndSubmitsOnceSignedIn() {
        TestApp.resetDevice()
        TestApp.launch()
        compose.tap("3×3")
        compose.tap("Ranked Ao5")
        listOf(13_000L, 9_000L).forEach(::timeSolve)
        // The attempt stays through a visit to another section.
        compose.tap("Sessions")
        compose.tap("Timer")
        listOf(11_000L, 12_000L, 10_000L).forEach(::timeSolve)
        // Times of 13, 9, 11, 12 and 10 seconds drop 9 and 13, and the mean is about 11 seconds;
        // the digits after "11." depend on the small overrun.
        compose.waitForText("Result: 11.", substring = true)
        compose.tap("Submit")
        // Signed out, Submit gives a sign-in message and nothing reaches the rankings.
        compose.waitForText("Sign in to submit to rankings.")

        val name = TestApp.signUp()
        compose.tap("Submit")
        compose.waitForText("Submitted to rankings.")
        val rows = runBlocking { TestApp.container.api.leaderboards("3x3x3") }.rows
        // The same slack as the local result, on the server's leaderboard row.
        assertTrue(rows.any { it.username == name && it.bestAvgMs in 11_000..11_300 })
        // Ranked solves stay out of the local history.
        assertTrue(TestApp.container.solveRepository.solves.value.isEmpty())
    }

    @Test
    fun shortHoldDoesNotArmAndInspectionOverrunGivesPlusTwoThenDnf() {
        // The engine runs on the main dispatcher, so its delays move only when idle advances the
        // looper clock.
        val engine = TimerEngine(CoroutineScope(Dispatchers.Main))
        val penalties = mutableListOf<SolvePenalty>()
        val onStop = { _: Long, _: String, penalty: SolvePenalty -> penalties += penalty }
        val event = CubeEvent.THREE_BY_THREE

        // With the boolean false, a 300 ms hold and lift leaves the engine idle; with true, a
        // press enters inspection.
        engine.pressDown(event, false, onStop)
        idle(300)
        engine.release()
        assertEquals(Phase.IDLE, engine.phase)

        engine.pressDown(event, true, onStop)
        assertEquals(Phase.INSPECTION, engine.phase)
        // A 200 ms hold during inspection does not arm it.
        engine.pressDown(event, true, onStop)
        idle(200)
        engine.release()
        assertEquals(Phase.INSPECTION, engine.phase)
        idle(15_000)
        // After 15 more seconds of inspection, a 600 ms hold reaches READY.
        engine.pressDown(event, true, onStop)
        idle(600)
        assertEquals(Phase.READY, engine.phase)
        engine.release()
        idle(8_000)
        engine.pressDown(event, true, onStop)
        // Eight seconds of idling between the lift and the stop press give a time of 8,000 to
        // 8,100 ms.
        assertTrue(engine.stoppedTimeMs in 8_000L..8_100L)

        // For the first solve, about 15.8 seconds of inspection passed before the lift, which gave
        // +2; this one waits 16.5 seconds plus a 600 ms hold, which gives DNF.
        engine.pressDown(event, true, onStop)
        idle(16_500)
        engine.pressDown(event, true, onStop)
        idle(600)
        engine.release()
        engine.pressDown(event, true, onStop)
        assertEquals(listOf(SolvePenalty.PLUS_TWO, SolvePenalty.DNF), penalties)
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
