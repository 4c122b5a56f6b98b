/*
 * Plain JUnit tests, with no Robolectric runner or server, of rules the UI tests rely on. They
 * cover Ao5 and single results, session statistics, penalties in a solve's final time, a solve's
 * JSON round trip, time formatting, tournament status labels, and how apiCall turns failures into
 * ApiException. The helpers build 3x3 solves with one fixed scramble, so cases differ only in time
 * and penalty.
 */
package com.fendetia.cubebattlelive

import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.RankedAttempt
import com.fendetia.cubebattlelive.model.RankedAttemptFormat
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.model.SolveStats
import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.network.RemoteSolve
import com.fendetia.cubebattlelive.network.apiCall
import com.fendetia.cubebattlelive.util.TimeFormat
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The rules the jobs rest on, in the model, format and network layers. */
class RulesTest {
    private fun solve(ms: Int, penalty: SolvePenalty = SolvePenalty.NONE) =
        SolveRecord.create(CubeEvent.THREE_BY_THREE, "R U R' U'", ms, penalty)

    /**
     * Its raw 9,000 ms is faster than the other solves, so the cases using it show that a DNF
     * counts as the worst, whatever its raw time.
     */
    private val dnf = solve(9_000, SolvePenalty.DNF)

    private fun ao5(vararg solves: SolveRecord) =
        RankedAttempt(RankedAttemptFormat.AO5, CubeEvent.THREE_BY_THREE, solves.toList()).resultMs

    @Test
    fun rankedResultDropsBestAndWorstAndTreatsOneDnfAsWorst() {
        // 9,000 and 14,000 are dropped; (10,000 + 11,000 + 12,000) / 3 = 11,000.
        assertEquals(11_000, ao5(solve(10_000), solve(11_000), solve(12_000), solve(9_000), solve(14_000)))
        // The DNF is dropped as worst and 10,000 as best; (11,000 + 12,000 + 14,000) / 3 = 12,333,
        // truncated.
        assertEquals(12_333, ao5(solve(10_000), solve(11_000), solve(12_000), solve(14_000), dnf))
        // With two DNFs, one is still left after dropping the worst, so there is no result.
        assertNull(ao5(solve(10_000), solve(11_000), solve(12_000), dnf, dnf))
        // Four solves are too few for an Ao5, so there is no result.
        assertNull(ao5(solve(10_000), solve(11_000), solve(12_000), solve(13_000)))
        // A single takes its one solve with the penalty: 10,000 + 2,000 = 12,000.
        val single = RankedAttempt(RankedAttemptFormat.SINGLE, CubeEvent.THREE_BY_THREE, listOf(solve(10_000, SolvePenalty.PLUS_TWO)))
        assertEquals(12_000, single.resultMs)
    }

    @Test
    fun solveStatsSkipDnfsForBestAndNeedEnoughSolvesForAverages() {
        val five = listOf(solve(10_000), dnf, solve(12_000), solve(13_000), solve(10_001))
        // The best skips the DNF; 10,000 beats 10,001.
        assertEquals(10_000, SolveStats.personalBestMs(five))
        // One DNF stands in for the worst: 10_001, 12_000 and 13_000 remain, truncated.
        assertEquals(11_667, SolveStats.averageMs(five, 5))
        // Four solves are not enough for an average of five.
        assertNull(SolveStats.averageMs(five.take(4), 5))
        // The first four already hold a DNF, and a second DNF makes the average null.
        assertNull(SolveStats.averageMs(five.take(4) + dnf, 5))
        // 9,000 and 12,000 are dropped; (10,000 + 10,001 + 10,000) / 3 = 10,000, truncated.
        assertEquals(10_000, SolveStats.averageMs(listOf(solve(9_000), solve(10_000), solve(10_001), solve(10_000), solve(12_000)), 5))
        // With nothing but DNFs there is no personal best.
        assertNull(SolveStats.personalBestMs(listOf(dnf)))
    }

    @Test
    fun finalTimeAddsTwoSecondsForPlusTwoAndHasNoneForDnfOrDeleted() {
        assertEquals(12_340, solve(12_340).finalTimeMs)
        assertEquals(14_340, solve(12_340, SolvePenalty.PLUS_TWO).finalTimeMs)
        assertNull(solve(12_340, SolvePenalty.DNF).finalTimeMs)
        // A deleted solve has no final time, even without a penalty.
        assertNull(solve(12_340).copy(deletedAt = Instant.now()).finalTimeMs)
    }

    @Test
    fun solveSurvivesTheRemoteRoundTripThroughJson() {
        // deletedAt carries milliseconds, so the round trip also checks that precision.
        val original = solve(12_340, SolvePenalty.PLUS_TWO).copy(deletedAt = Instant.parse("2026-01-02T03:04:05.678Z"))
        val text = ApiClient.json.encodeToString(RemoteSolve.serializer(), original.toRemote())
        // Pins the wire form, with the penalty as "plusTwo" and deletedAt as ISO-8601 with
        // milliseconds; the JSON text is the failure message.
        assertTrue(text, "\"penalty\":\"plusTwo\"" in text && "\"deletedAt\":\"2026-01-02T03:04:05.678Z\"" in text)
        // Full equality means no field is lost through toRemote and fromRemote.
        assertEquals(original, SolveRecord.fromRemote(ApiClient.json.decodeFromString(RemoteSolve.serializer(), text)))
    }

    @Test
    fun solveTimesShowHundredthsAndMinutesFromSixtySeconds() {
        assertEquals("DNF", TimeFormat.solveMs(null))
        // 12,349 ms gives 12.34: the hundredths are cut off, not rounded.
        assertEquals("12.34", TimeFormat.solveMs(12_349))
        assertEquals("59.99", TimeFormat.solveMs(59_999))
        // From 60 seconds up the form is m:ss.hh, with seconds padded to two digits: 62,500 gives
        // 1:02.50.
        assertEquals("1:02.50", TimeFormat.solveMs(62_500))
        assertEquals("0.05", TimeFormat.solveMs(50))
    }

    @Test
    fun tournamentStatusLabelPrefersCompleteThenBracketThenRegistration() {
        fun label(status: String, registration: Boolean, seeding: Boolean) = MobileTournament(
            id = "t", title = "T", status = status, event = "3x3x3", bracketSize = 8,
            seedingClosesAt = Instant.now(), registrationOpen = registration, seedingOpen = seeding, entrantCount = 0,
        ).statusLabel
        // "complete" wins even with registration and seeding both open.
        assertEquals("Complete", label("complete", true, true))
        assertEquals("Bracket Live", label("bracket", true, false))
        // Under "registration", open registration wins over open seeding; with only seeding open
        // the label is Seeding Open, and with neither it is Registration Closed.
        assertEquals("Registration Open", label("registration", true, true))
        assertEquals("Seeding Open", label("registration", false, true))
        assertEquals("Registration Closed", label("registration", false, false))
    }

    @Test
    fun apiCallMapsHttpAndTransportFailures() = runBlocking {
        // Builds Retrofit's HttpException with the given status code and raw body.
        fun failing(code: Int, body: String) = HttpException(Response.error<Unit>(code, body.toResponseBody()))
        // A 401 sets unauthorized and takes its message from the JSON body's "error" field.
        val unauthorized = runCatching { apiCall { throw failing(401, """{"error":"Session expired."}""") } }.exceptionOrNull() as ApiException
        assertTrue(unauthorized.unauthorized)
        assertEquals("Session expired.", unauthorized.message)
        // A body that is not JSON falls back to a generic message with the status code.
        val serverError = runCatching { apiCall { throw failing(500, "<html>") } }.exceptionOrNull() as ApiException
        assertFalse(serverError.unauthorized)
        assertEquals("Request failed (500).", serverError.message)
        // A transport IOException becomes status 0 with the connection message.
        val offline = runCatching { apiCall { throw IOException("refused") } }.exceptionOrNull() as ApiException
        assertEquals(0, offline.statusCode)
        assertEquals("Couldn't reach Cube Battle Live. Check your connection.", offline.message)
        val own = ApiException(409, "Taken.")
        // An ApiException thrown inside apiCall comes out as the same instance.
        assertSame(own, runCatching { apiCall { throw own } }.exceptionOrNull())
    }
}
