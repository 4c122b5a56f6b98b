/*
 * Tests the Sessions screen and the solve repository's two-way sync with the stub server.
 * serverSolves sends a sync with no solves, so nothing is uploaded and the reply shows what the
 * server holds for the signed-in account. Solves are Pyraminx with one fixed scramble, so only
 * their times differ. The sync tests call the repository directly, without the UI.
 */
package com.fendetia.cubebattlelive

import androidx.compose.ui.test.onNodeWithText
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.network.SolveSyncRequest
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7 and 8: the Sessions screen, and solve sync with the server. */
@RunWith(RobolectricTestRunner::class)
class SolvesTest {
    @get:Rule val compose = AppRule()

    /**
     * A getter, so each use reads the container of the current application.
     */
    private val repository get() = TestApp.container.solveRepository
    private fun solve(ms: Int) = SolveRecord.create(CubeEvent.PYRAMINX, "U L R B u", ms, SolvePenalty.NONE)
    private fun serverSolves() = runBlocking { TestApp.container.api.syncSolves(SolveSyncRequest(emptyList())) }.solves

    @Test
    fun sessionsShowTheEventsStatsAndEditASolveInItsDialog() {
        TestApp.resetDevice()
        listOf(10_000, 11_000, 12_500, 13_000, 15_000).forEach { repository.addSolve(solve(it)) }
        TestApp.launch()
        compose.tap("Sessions")
        compose.tap("Pyraminx")
        // Ao5 of 10,000 to 15,000: dropping 10,000 and 15,000 leaves (11,000 + 12,500 + 13,000) /
        // 3 = 12,166, shown as 12.16.
        compose.waitForText("12.16")
        compose.onNodeWithText("5").assertExists()

        // #5 is the last solve added, at 15,000 ms; +2 makes it 17.00.
        compose.tap("#5")
        compose.tap("+2")
        compose.waitForText("17.00")
        compose.scrollToText("#1")
        compose.tap("#1")
        // Deleting #1, the 10,000 ms solve, leaves four solves, too few for the 12.16 average.
        compose.tap("Delete")
        compose.waitForText("4")
        compose.onNodeWithText("12.16").assertDoesNotExist()
        // Final times, newest first, including the +2.
        assertEquals(listOf(17_000, 13_000, 12_500, 11_000), repository.solves.value.map { it.finalTimeMs })
    }

    @Test
    fun solvesSyncBothWaysAndDeletionsReachTheServer() = runBlocking {
        TestApp.resetDevice()
        TestApp.signUp()
        val mine = solve(10_000)
        repository.addSolve(mine)
        repository.sync()
        // The server keeps the local id as clientId.
        assertTrue(serverSolves().any { it.clientId == mine.id })

        // Uploaded straight through the API, as if from another device; the next repository sync
        // must pull it in.
        val fromOtherDevice = solve(11_000).toRemote()
        TestApp.container.api.syncSolves(SolveSyncRequest(listOf(fromOtherDevice)))
        repository.sync()
        assertTrue(repository.solves.value.any { it.id == fromOtherDevice.clientId })

        // The first sync after the delete uploads the deletion, and the server keeps the row with
        // deletedAt set; the second sync then drops it from the local list.
        repository.deleteSolve(mine.id)
        repository.sync()
        assertNotNull(serverSolves().single { it.clientId == mine.id }.deletedAt)
        repository.sync()
        assertTrue(repository.solves.value.none { it.id == mine.id })
    }

    @Test
    fun solvesAddedWhileASyncIsInFlightAreKept() = runBlocking {
        TestApp.resetDevice()
        TestApp.signUp()
        // The sync starts before the five solves are added; none of them may be lost when it
        // merges.
        repository.requestSync()
        repeat(5) { repository.addSolve(solve(10_000 + it)) }
        repository.sync()
        assertEquals(5, repository.solves.value.size)
        assertEquals(5, serverSolves().size)
    }

    @Test
    fun theNewestEditWinsTheMerge() = runBlocking {
        TestApp.resetDevice()
        TestApp.signUp()
        val original = solve(10_000)
        repository.addSolve(original)
        repository.sync()
        // Made 60 seconds newer than anything local and uploaded directly, so the server holds a
        // DNF edit newer than the local +2 made next.
        val later = original.copy(penalty = SolvePenalty.DNF, modifiedAt = Instant.now().plusSeconds(60))
        TestApp.container.api.syncSolves(SolveSyncRequest(listOf(later.toRemote())))

        repository.updatePenalty(original.id, SolvePenalty.PLUS_TWO)
        repository.sync()
        // After the merge the newer server edit wins over the local one.
        assertEquals(SolvePenalty.DNF, repository.solves.value.single().penalty)
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
