/*
 * Drives the Leaderboards and Tournaments sections against the stub server, mixing UI taps with
 * direct calls to the container's API and to view models. The leaderboard test seeds a ranked Ao5
 * and checks its row. It then forces a transport failure with TestApp.offline, retries, and checks
 * that a slow reply for an earlier event pick does not replace the event picked after it. The
 * tournament tests walk registration, withdrawal, check-in and a timed seeding attempt, and check
 * how TournamentsViewModel's filters split the list.
 */
package com.fendetia.cubebattlelive

import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.RankedSolveSubmission
import com.fendetia.cubebattlelive.network.RankedSubmitRequest
import com.fendetia.cubebattlelive.network.RegisterTournamentRequest
import com.fendetia.cubebattlelive.ui.leaderboards.LeaderboardsViewModel
import com.fendetia.cubebattlelive.ui.tournaments.TournamentFilter
import com.fendetia.cubebattlelive.ui.tournaments.TournamentsViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9 and 10: leaderboards, and tournaments from registration to a seeding result. */
@RunWith(RobolectricTestRunner::class)
class CompeteTest {
    @get:Rule val compose = AppRule()

    @Test
    fun leaderboardShowsRankedCubersAndRetriesAfterAnError() {
        TestApp.resetDevice()
        val name = TestApp.signUp()
        // An Ao5 of 9.00 to 13.00 drops 9.00 and 13.00, and the mean of 10, 11 and 12 seconds is
        // 11,000 ms, the 11.00 awaited below.
        val solves = listOf(9_000, 10_000, 11_000, 12_000, 13_000).map { RankedSolveSubmission(it, "none", "R U") }
        runBlocking { TestApp.container.api.submitRanked(RankedSubmitRequest("Skewb", "Ao5", solves)) }
        TestApp.launch()
        compose.tap("Leaderboards")
        compose.tap("Skewb")
        compose.waitForText("SUBMISSIONS")
        compose.scrollToText(name)
        compose.waitForText("11.00")

        // Clock is tapped while the server is stopped, so its load fails with the transport
        // message; Retry runs after the server is serving again.
        TestApp.offline {
            compose.tap("Clock")
            compose.waitForText("Couldn't reach Cube Battle Live. Check your connection.")
        }
        compose.tap("Retry")
        compose.waitForText("SUBMISSIONS")
        // Clock has no ranked solves, so after a successful retry the list shows its empty
        // message.
        compose.scrollToText("No ranked solves for this event yet.")

        // A slower answer for an earlier pick leaves the rankings of the event picked after it.
        val api = TestApp.container.api
        val skewbHeld = CompletableDeferred<Unit>()
        // Every ApiService call goes to the real API, but a Skewb leaderboard reply is held back
        // after fetching until skewbHeld completes, so Skewb's answer arrives after Clock's.
        val leaderboards = LeaderboardsViewModel(object : ApiService by api {
            override suspend fun leaderboards(event: String) = api.leaderboards(event).also { if (event == "Skewb") skewbHeld.await() }
        })
        // Waits for the view model's first load to finish, so that load cannot race the two picks.
        compose.waitFor { leaderboards.feed != null }
        leaderboards.selectEvent("Skewb")
        leaderboards.selectEvent("Clock")
        // Loading has ended while the Skewb call is still suspended, so the Clock answer came
        // first.
        compose.waitFor { !leaderboards.isLoading }
        skewbHeld.complete(Unit)
        // No children left in viewModelScope means the released Skewb call has finished, whether
        // it wrote its result or dropped it.
        compose.waitFor { leaderboards.viewModelScope.coroutineContext.job.children.none() }
        // Clock was picked last, so its feed must still be the one shown.
        assertEquals("Clock", leaderboards.feed?.event)
    }

    @Test
    fun registerWithdrawCheckInAndSeedFromTheTournamentsScreen() {
        TestApp.resetDevice()
        TestApp.launch()
        compose.tap("Tournaments")
        compose.waitForText("Weekly 3x3 Open")
        // Signed out, the register button reads "Sign in to register" and opens the sign-in screen
        // whose tagline is awaited next.
        compose.tap("Sign in to register")
        compose.waitForText("Race. Rank. Repeat.")

        // signUp goes through the app's session repository, so the running app sees the new
        // session when Tournaments is opened again.
        val name = TestApp.signUp()
        compose.tap("Tournaments")
        compose.waitForText("Weekly 3x3 Open")
        compose.tap("Register")
        compose.waitForText("Withdraw")
        compose.tap("Withdraw")
        // The withdrawal is done once no Withdraw button is left, and Register can be tapped
        // again.
        compose.waitFor { compose.onAllNodesWithText("Withdraw").fetchSemanticsNodes().isEmpty() }
        compose.tap("Register")
        compose.waitForText("Withdraw")

        compose.tap("View details")
        compose.tap("Check in")
        compose.waitForText("REGISTERED · CHECKED IN")
        compose.tap("Start seeding attempt")
        compose.tap("TAP TO START")
        // Eight seconds of main-looper clock pass between start and stop; with the +2 below, the
        // expected result starts with 10.0, matched as a substring.
        idle(8_000)
        compose.tap("TAP TO STOP")
        compose.waitForText("CONFIRM YOUR RESULT")
        compose.tap("+2")
        compose.tap("Submit result")
        compose.waitForText("1. $name")
        compose.waitForText("10.0", substring = true)
    }

    @Test
    fun filtersSplitUpcomingFromResultsAndMineIsWhatTheUserEntered() {
        TestApp.resetDevice()
        TestApp.signUp()
        // Registering through the API before the view model exists means its first load already
        // includes this entry.
        runBlocking { TestApp.container.api.registerTournament(RegisterTournamentRequest("pyraminx-sprint")) }
        val tournaments = TournamentsViewModel(TestApp.container.api)
        compose.waitFor { tournaments.tournaments.isNotEmpty() }
        // apply sets the filter on the view model and returns it, so visibleTournaments is read
        // with that filter applied.
        fun visible(filter: TournamentFilter) = tournaments.apply { this.filter = filter }.visibleTournaments.map { it.id }
        // UPCOMING holds both open tournaments in this order, RESULTS only the finished one, and
        // MINE only the tournament registered above.
        assertEquals(listOf("weekly-333", "pyraminx-sprint"), visible(TournamentFilter.UPCOMING))
        assertEquals(listOf("spring-222-cup"), visible(TournamentFilter.RESULTS))
        assertEquals(listOf("pyraminx-sprint"), visible(TournamentFilter.MINE))
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
