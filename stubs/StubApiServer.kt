/*
 * Stand-in for the Cube Battle Live mobile API server, which can't be had here. A small working
 * replacement on the JDK's HTTP server: it serves every route the app calls, keeps users, tokens,
 * solves, ranked submissions, tournaments (from stubs/tournaments.json, times relative to its
 * first start), entries, friends, notifications and preferences in memory for as long as the
 * object lives; stop() and start() again serve the same state.
 */
package com.fendetia.cubebattlelive.stub

import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.network.CheckInRequest
import com.fendetia.cubebattlelive.network.CheckInResponse
import com.fendetia.cubebattlelive.network.DeleteAccountRequest
import com.fendetia.cubebattlelive.network.ErrorResponse
import com.fendetia.cubebattlelive.network.FriendActionResponse
import com.fendetia.cubebattlelive.network.FriendRemoveRequest
import com.fendetia.cubebattlelive.network.FriendRespondRequest
import com.fendetia.cubebattlelive.network.FriendUsernameRequest
import com.fendetia.cubebattlelive.network.FriendsFeedResponse
import com.fendetia.cubebattlelive.network.LeaderboardFeedResponse
import com.fendetia.cubebattlelive.network.LeaderboardStats
import com.fendetia.cubebattlelive.network.LoginRequest
import com.fendetia.cubebattlelive.network.LoginResponse
import com.fendetia.cubebattlelive.network.MarkNotificationsRequest
import com.fendetia.cubebattlelive.network.MeResponse
import com.fendetia.cubebattlelive.network.MobileLeaderboardRow
import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.network.MobileUser
import com.fendetia.cubebattlelive.network.NotificationPreferences
import com.fendetia.cubebattlelive.network.NotificationsFeedResponse
import com.fendetia.cubebattlelive.network.OkResponse
import com.fendetia.cubebattlelive.network.PreferencesResponse
import com.fendetia.cubebattlelive.network.RankedSubmitRequest
import com.fendetia.cubebattlelive.network.RankedSubmitResponse
import com.fendetia.cubebattlelive.network.RegisterTournamentRequest
import com.fendetia.cubebattlelive.network.RemoteFriendRequest
import com.fendetia.cubebattlelive.network.RemoteFriendUser
import com.fendetia.cubebattlelive.network.RemoteNotification
import com.fendetia.cubebattlelive.network.RemoteSolve
import com.fendetia.cubebattlelive.network.SignupRequest
import com.fendetia.cubebattlelive.network.SolveSyncRequest
import com.fendetia.cubebattlelive.network.SolveSyncResponse
import com.fendetia.cubebattlelive.network.TournamentAttempt
import com.fendetia.cubebattlelive.network.TournamentAttemptStartRequest
import com.fendetia.cubebattlelive.network.TournamentEntry
import com.fendetia.cubebattlelive.network.TournamentFeedResponse
import com.fendetia.cubebattlelive.network.TournamentStanding
import com.fendetia.cubebattlelive.network.TournamentSubmissionRequest
import com.fendetia.cubebattlelive.network.TournamentViewer
import com.fendetia.cubebattlelive.network.VerificationResponse
import com.fendetia.cubebattlelive.network.WcaConnectRequest
import com.fendetia.cubebattlelive.network.WcaResponse
import com.fendetia.cubebattlelive.timer.ScrambleGenerator
import com.fendetia.cubebattlelive.util.TimeFormat
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

class StubApiServer(private val dataFile: File = File("stubs/tournaments.json")) {
    private class Failure(val status: Int, message: String) : Exception(message)

    private class User(val id: String, val username: String, val email: String, val password: String) {
        var wcaId: String? = null
        var prefs = NotificationPreferences()
    }

    private class Submission(val userId: String, val event: String, val format: String, val resultMs: Int?, val finals: List<Int?>)

    private class Entry(val id: String, val createdAt: Instant) {
        var checkedInAt: Instant? = null
        var state = "registered"
        var effectiveMs: Int? = null
        var penalty = "none"
    }

    private class Tournament(val spec: TournamentSpec, val opensAt: Instant) {
        val entries = linkedMapOf<String, Entry>()
        val attempts = mutableMapOf<String, TournamentAttempt>()
        fun at(minutes: Long): Instant = opensAt.plus(Duration.ofMinutes(minutes))
    }

    /** One tournament of the data file; times are minutes from the server's start. */
    @Serializable
    private data class TournamentSpec(
        val id: String,
        val title: String,
        val event: String,
        val bracketSize: Int,
        val status: String,
        val registrationClosesIn: Long,
        val seedingOpensIn: Long,
        val seedingClosesIn: Long,
        val champion: String? = null,
    )

    private class FriendRequest(val id: String, val fromId: String, val toId: String)

    private class Notification(val id: String, val type: String, val title: String, val body: String, val tournamentId: String?, val createdAt: Instant) {
        var readAt: Instant? = null
    }

    private val json = ApiClient.json
    private var server: HttpServer? = null
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, String>()
    private val solves = mutableMapOf<String, MutableMap<String, RemoteSolve>>()
    private val submissions = mutableListOf<Submission>()
    private val tournaments = mutableListOf<Tournament>()
    private val requests = mutableListOf<FriendRequest>()
    private val friendships = mutableSetOf<Set<String>>()
    private val notifications = mutableMapOf<String, MutableList<Notification>>()
    private val rankedEvents = CubeEvent.entries.map { it.rankedName }

    /** Listens on loopback (0 picks a free port) and returns the base URL for the app. */
    fun start(port: Int): String {
        val now = Instant.now()
        if (tournaments.isEmpty()) {
            json.decodeFromString(ListSerializer(TournamentSpec.serializer()), dataFile.readText())
                .forEach { tournaments += Tournament(it, now) }
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/api/mobile/") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
        server = http
        return "http://${http.address.address.hostAddress}:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val route = "${exchange.requestMethod} ${exchange.requestURI.path.removePrefix("/api/mobile/")}"
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, text) = try {
            200 to route(route, body, exchange)
        } catch (failure: Failure) {
            failure.status to json.encodeToString(ErrorResponse.serializer(), ErrorResponse(failure.message))
        } catch (bad: IllegalArgumentException) {
            400 to json.encodeToString(ErrorResponse.serializer(), ErrorResponse("Malformed request."))
        }
        val bytes = text.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun <T> reply(serializer: KSerializer<T>, value: T): String = json.encodeToString(serializer, value)

    private fun <T> String.read(serializer: KSerializer<T>): T = json.decodeFromString(serializer, ifBlank { "{}" })

    private fun route(route: String, body: String, exchange: HttpExchange): String {
        val viewer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { tokens[it] }?.let { id -> users.firstOrNull { it.id == id } }
        val user by lazy { viewer ?: throw Failure(401, "Sign in to continue.") }
        val ok = OkResponse(ok = true)
        return when (route) {
            "POST auth/signup" -> body.read(SignupRequest.serializer()).let { req ->
                if (req.username.length < 3 || req.password.length < 8 || "@" !in req.email) {
                    throw Failure(400, "Usernames need 3 characters and passwords 8.")
                }
                if (users.any { it.username.equals(req.username, true) }) throw Failure(409, "That username is taken.")
                if (users.any { it.email.equals(req.email, true) }) throw Failure(409, "That email already has an account.")
                val created = User(UUID.randomUUID().toString(), req.username, req.email, req.password)
                users += created
                reply(LoginResponse.serializer(), session(created))
            }
            "POST auth/login" -> body.read(LoginRequest.serializer()).let { req ->
                val found = users.firstOrNull {
                    (it.username.equals(req.identifier, true) || it.email.equals(req.identifier, true)) && it.password == req.password
                } ?: throw Failure(401, "Wrong username, email or password.")
                reply(LoginResponse.serializer(), session(found))
            }
            // No user is ever verified here and no mail goes out: a resend is reported as sent.
            "PUT auth/verify" -> user.let { reply(VerificationResponse.serializer(), VerificationResponse(sent = true)) }
            "GET me" -> reply(MeResponse.serializer(), MeResponse(user.mobile()))
            "POST profile/wca" -> body.read(WcaConnectRequest.serializer()).let { req ->
                if (!Regex("\\d{4}[A-Z]{4}\\d{2}").matches(req.wcaId)) throw Failure(400, "A WCA ID looks like 2019ABCD01.")
                user.wcaId = req.wcaId
                reply(WcaResponse.serializer(), WcaResponse(req.wcaId))
            }
            "DELETE account" -> body.read(DeleteAccountRequest.serializer()).let { req ->
                if (req.password != user.password) throw Failure(403, "That password is wrong.")
                deleteUser(user)
                reply(OkResponse.serializer(), ok)
            }
            "POST solves" -> body.read(SolveSyncRequest.serializer()).let { req ->
                val mine = solves.getOrPut(user.id) { linkedMapOf() }
                // The newest modification of each solve wins; a deletion is kept as one.
                req.solves.forEach { incoming ->
                    val known = mine[incoming.clientId]
                    if (known == null || incoming.modifiedAt.isAfter(known.modifiedAt)) mine[incoming.clientId] = incoming
                }
                reply(SolveSyncResponse.serializer(), SolveSyncResponse(mine.values.toList()))
            }
            "GET leaderboards" -> {
                val event = exchange.requestURI.query.orEmpty().split("&")
                    .firstOrNull { it.startsWith("event=") }?.substringAfter("=")
                    ?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                if (event !in rankedEvents) throw Failure(404, "No leaderboard for that event.")
                reply(LeaderboardFeedResponse.serializer(), leaderboard(event!!))
            }
            "POST rankings/submit" -> body.read(RankedSubmitRequest.serializer()).let { req ->
                if (req.event !in rankedEvents) throw Failure(400, "Unknown event ${req.event}.")
                val needed = mapOf("Ao5" to 5, "Single" to 1)[req.format] ?: throw Failure(400, "Unknown format ${req.format}.")
                if (req.solves.size != needed) throw Failure(400, "${req.format} takes $needed solves.")
                val finals = req.solves.map {
                    when (it.penalty) {
                        "none" -> it.timeMs
                        "plus2" -> it.timeMs + 2_000
                        "dnf" -> null
                        else -> throw Failure(400, "Unknown penalty ${it.penalty}.")
                    }
                }
                submissions += Submission(user.id, req.event, req.format, result(finals), finals)
                reply(RankedSubmitResponse.serializer(), RankedSubmitResponse(true, UUID.randomUUID().toString()))
            }
            "GET tournaments" -> reply(
                TournamentFeedResponse.serializer(),
                TournamentFeedResponse(TournamentViewer(viewer?.username), tournaments.map { it.mobile(viewer) }),
            )
            "POST tournaments/register" -> tournament(body.read(RegisterTournamentRequest.serializer()).tournamentId).let { t ->
                if (!t.registrationOpen()) throw Failure(409, "Registration is closed.")
                if (user.id in t.entries) throw Failure(409, "You're already registered.")
                t.entries[user.id] = Entry(UUID.randomUUID().toString(), Instant.now())
                notify(user, "tournament_registered", "Registered", "You're in ${t.spec.title}.", t.spec.id)
                reply(OkResponse.serializer(), ok)
            }
            "DELETE tournaments/register" -> tournament(body.read(RegisterTournamentRequest.serializer()).tournamentId).let { t ->
                if (!t.registrationOpen()) throw Failure(409, "Registration is closed.")
                t.entries.remove(user.id) ?: throw Failure(404, "You aren't registered.")
                reply(OkResponse.serializer(), ok)
            }
            "POST tournaments/check-in" -> tournament(body.read(CheckInRequest.serializer()).tournamentId).let { t ->
                val entry = t.entry(user)
                if (entry.checkedInAt == null) entry.checkedInAt = Instant.now()
                reply(CheckInResponse.serializer(), CheckInResponse(true, entry.checkedInAt))
            }
            "POST tournaments/seeding/start" -> tournament(body.read(TournamentAttemptStartRequest.serializer()).tournamentId).let { t ->
                val entry = t.entry(user)
                if (!t.seedingOpen()) throw Failure(409, "Seeding isn't open.")
                if (entry.state == "submitted") throw Failure(409, "You already have a seeding result.")
                // An attempt that is still open comes back as it was: leaving doesn't reset it.
                val now = Instant.now()
                val open = t.attempts[user.id]?.takeIf { it.expiresAt.isAfter(now) }
                    ?: TournamentAttempt(scramble(t.spec.event), now, now.plus(Duration.ofMinutes(10)))
                t.attempts[user.id] = open
                reply(TournamentAttempt.serializer(), open)
            }
            "POST tournaments/seeding/submit" -> body.read(TournamentSubmissionRequest.serializer()).let { req ->
                val t = tournament(req.tournamentId)
                val entry = t.entry(user)
                t.attempts.remove(user.id)?.takeIf { it.expiresAt.isAfter(Instant.now()) }
                    ?: throw Failure(409, "No seeding attempt is open.")
                entry.penalty = req.penalty
                entry.effectiveMs = when (req.penalty) {
                    "dnf" -> null
                    "plus2" -> req.timeMs?.plus(2_000)
                    else -> req.timeMs
                }
                entry.state = "submitted"
                notify(user, "tournament_seeded", "Seeding recorded", "Your ${t.spec.title} seed: ${TimeFormat.solveMs(entry.effectiveMs)}.", t.spec.id)
                reply(OkResponse.serializer(), ok)
            }
            "GET friends" -> reply(FriendsFeedResponse.serializer(), friendsFeed(user))
            "POST friends" -> body.read(FriendUsernameRequest.serializer()).let { req ->
                val target = users.firstOrNull { it.username.equals(req.username, true) }
                    ?: throw Failure(404, "No cuber is called ${req.username}.")
                if (target == user) throw Failure(400, "That's you.")
                if (setOf(user.id, target.id) in friendships) throw Failure(409, "You're already friends.")
                if (requests.any { setOf(it.fromId, it.toId) == setOf(user.id, target.id) }) throw Failure(409, "A request is already pending.")
                requests += FriendRequest(UUID.randomUUID().toString(), user.id, target.id)
                notify(target, "friend_request", "Friend request", "${user.username} wants to be friends.", null)
                reply(FriendActionResponse.serializer(), FriendActionResponse("pending"))
            }
            "PATCH friends" -> body.read(FriendRespondRequest.serializer()).let { req ->
                val request = requests.firstOrNull { it.id == req.requestId && it.toId == user.id }
                    ?: throw Failure(404, "That request is gone.")
                when (req.action) {
                    "accept" -> {
                        friendships += setOf(request.fromId, request.toId)
                        users.firstOrNull { it.id == request.fromId }
                            ?.let { notify(it, "friend_accepted", "Friend added", "${user.username} accepted your request.", null) }
                    }
                    "decline" -> Unit
                    else -> throw Failure(400, "Unknown action ${req.action}.")
                }
                requests -= request
                reply(OkResponse.serializer(), ok)
            }
            "DELETE friends" -> body.read(FriendRemoveRequest.serializer()).let { req ->
                if (!friendships.remove(setOf(user.id, req.userId))) throw Failure(404, "You aren't friends.")
                reply(OkResponse.serializer(), ok)
            }
            "GET notifications" -> notifications[user.id].orEmpty().sortedByDescending { it.createdAt }.let { list ->
                reply(
                    NotificationsFeedResponse.serializer(),
                    NotificationsFeedResponse(
                        list.map { RemoteNotification(it.id, it.type, it.title, it.body, it.tournamentId, it.createdAt, it.readAt) },
                        list.count { it.readAt == null },
                    ),
                )
            }
            "PATCH notifications" -> {
                if (body.read(MarkNotificationsRequest.serializer()).all) {
                    val now = Instant.now()
                    notifications[user.id].orEmpty().filter { it.readAt == null }.forEach { it.readAt = now }
                }
                reply(OkResponse.serializer(), ok)
            }
            "GET preferences" -> reply(PreferencesResponse.serializer(), PreferencesResponse(user.prefs))
            "PATCH preferences" -> {
                user.prefs = body.read(NotificationPreferences.serializer())
                reply(OkResponse.serializer(), ok)
            }
            else -> throw Failure(404, "No route $route.")
        }
    }

    private fun session(user: User): LoginResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return LoginResponse(token, 30 * 24 * 3600, user.mobile())
    }

    private fun User.mobile() = MobileUser(username, avatarUrl = null, emailVerified = false, wcaId = wcaId)

    private fun deleteUser(user: User) {
        users -= user
        tokens.values.removeAll { it == user.id }
        solves.remove(user.id)
        submissions.removeAll { it.userId == user.id }
        tournaments.forEach { it.entries.remove(user.id); it.attempts.remove(user.id) }
        requests.removeAll { user.id == it.fromId || user.id == it.toId }
        friendships.removeAll { user.id in it }
        notifications.remove(user.id)
    }

    /** Single: the one time; Ao5: two DNFs make a DNF, else the best and the worst (a DNF) go. */
    private fun result(finals: List<Int?>): Int? {
        if (finals.size == 1) return finals[0]
        if (finals.count { it == null } > 1) return null
        val sorted = finals.filterNotNull().sorted()
        val counted = if (sorted.size == 4) sorted.drop(1) else sorted.drop(1).dropLast(1)
        return counted.average().roundToInt()
    }

    private fun leaderboard(event: String): LeaderboardFeedResponse {
        val rows = submissions.filter { it.event == event }.groupBy { it.userId }.mapNotNull { (userId, mine) ->
            val who = users.firstOrNull { it.id == userId } ?: return@mapNotNull null
            MobileLeaderboardRow(
                rank = 0,
                userId = userId,
                username = who.username,
                event = event,
                bestSingleMs = mine.flatMap { it.finals }.filterNotNull().minOrNull(),
                bestAvgMs = mine.filter { it.format == "Ao5" }.mapNotNull { it.resultMs }.minOrNull(),
                solveCount = mine.sumOf { it.finals.size },
            )
        }.sortedWith(compareBy<MobileLeaderboardRow, Int?>(nullsLast()) { it.bestAvgMs }.thenBy(nullsLast<Int>()) { it.bestSingleMs })
            .mapIndexed { index, row -> row.copy(rank = index + 1) }
        val stats = LeaderboardStats(
            registeredCubers = users.size,
            rankedCubers = submissions.map { it.userId }.distinct().size,
            officialMatches = 0,
            rankedSubmissions = submissions.size,
        )
        return LeaderboardFeedResponse(event, rankedEvents, stats, rows)
    }

    private fun tournament(id: String) = tournaments.firstOrNull { it.spec.id == id } ?: throw Failure(404, "No such tournament.")

    private fun Tournament.entry(user: User) = entries[user.id] ?: throw Failure(409, "Register first.")

    private fun Tournament.registrationOpen() = spec.status == "registration" && Instant.now().isBefore(at(spec.registrationClosesIn))

    private fun Tournament.seedingOpen() = spec.status == "registration" &&
        Instant.now().let { !it.isBefore(at(spec.seedingOpensIn)) && it.isBefore(at(spec.seedingClosesIn)) }

    private fun Tournament.mobile(viewer: User?): MobileTournament {
        val standings = entries.mapNotNull { (userId, entry) ->
            val who = users.firstOrNull { it.id == userId }
            if (entry.state != "submitted" || who == null) null
            else TournamentStanding(who.username, entry.effectiveMs, entry.penalty, entry.state)
        }.sortedWith(compareBy<TournamentStanding, Int?>(nullsLast()) { it.effectiveMs })
        return MobileTournament(
            id = spec.id,
            title = spec.title,
            status = spec.status,
            event = spec.event,
            bracketSize = spec.bracketSize,
            registrationClosesAt = at(spec.registrationClosesIn),
            seedingOpensAt = at(spec.seedingOpensIn),
            seedingClosesAt = at(spec.seedingClosesIn),
            registrationOpen = registrationOpen(),
            seedingOpen = seedingOpen(),
            entrantCount = entries.size,
            champion = spec.champion,
            myEntry = viewer?.let { entries[it.id] }?.let {
                TournamentEntry(it.id, it.state, it.effectiveMs, it.penalty, it.createdAt, it.checkedInAt)
            },
            standings = standings,
        )
    }

    private fun scramble(event: String) =
        ScrambleGenerator.generate(CubeEvent.entries.firstOrNull { it.rankedName == event } ?: CubeEvent.THREE_BY_THREE)

    private fun friendsFeed(user: User): FriendsFeedResponse {
        fun remote(other: User, status: String) = RemoteFriendUser(
            id = other.id,
            username = other.username,
            rating = "${submissions.filter { it.userId == other.id }.sumOf { it.finals.size }} ranked solves",
            status = status,
        )
        fun byId(id: String) = users.first { it.id == id }
        return FriendsFeedResponse(
            friends = friendships.filter { user.id in it }.map { remote(byId((it - user.id).first()), "friend") },
            incoming = requests.filter { it.toId == user.id }.map { RemoteFriendRequest(it.id, remote(byId(it.fromId), "pending")) },
            outgoing = requests.filter { it.fromId == user.id }.map { RemoteFriendRequest(it.id, remote(byId(it.toId), "pending")) },
        )
    }

    /** Files a notification unless the user's preferences turn that kind off. */
    private fun notify(user: User, type: String, title: String, body: String, tournamentId: String?) {
        val allowed = if (type.startsWith("tournament")) user.prefs.tournamentAlerts else user.prefs.friendActivity
        if (!allowed) return
        notifications.getOrPut(user.id) { mutableListOf() } +=
            Notification(UUID.randomUUID().toString(), type, title, body, tournamentId, Instant.now())
    }
}
