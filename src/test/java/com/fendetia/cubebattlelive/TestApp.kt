package com.fendetia.cubebattlelive

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.AuthTokenHolder
import com.fendetia.cubebattlelive.stub.StubApiServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** The stub server, started once per test JVM, and the app that talks to it. */
object TestApp {
    private val server = StubApiServer()
    /**
     * Port 0 picks a free port. The property is set before any test creates the application.
     */
    private val baseUrl = server.start(0).also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it) }

    /** Call from @BeforeClass: the application reads the server's address when it is created. */
    fun startServer() = baseUrl

    val container: AppContainer
        get() = ApplicationProvider.getApplicationContext<Application>().let { (it as CubeBattleLiveApp).container }

    /**
     * Six characters of a random UUID keep names distinct on the server the tests share.
     */
    fun uniqueName(prefix: String = "cuber") = prefix + UUID.randomUUID().toString().take(6)

    /** Stored data outlives a test in this JVM: each test starts signed out with no solves. */
    fun resetDevice() = runBlocking {
        container.sessionRepository.logout()
        container.solveRepository.clearLocal()
    }

    /** Signs up a new account through the app's session repository; returns its username. */
    fun signUp(username: String = uniqueName()): String = runBlocking {
        // Every test account gets the same password and an email made from its name.
        container.sessionRepository.signup(username, "$username@example.com", "password123").getOrThrow()
        username
    }

    /** Runs [block] on the app's API as the account that holds [token], then as the app's own account again. */
    fun <T> asAccount(token: String?, block: suspend ApiService.() -> T): T = runBlocking {
        // The token is restored in finally, even if the block throws.
        val own = AuthTokenHolder.token
        AuthTokenHolder.token = token
        try {
            container.api.block()
        } finally {
            AuthTokenHolder.token = own
        }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Runs [block] while the server is down, then serves again on the same port. */
    fun <T> offline(block: () -> T): T {
        server.stop()
        try {
            return block()
        } finally {
            server.start(baseUrl.substringAfterLast(':').trimEnd('/').toInt())
        }
    }
}

/**
 * A compose rule for the launched app that lets the main thread's work finish before the test
 * ends: a store write that waits on the main thread would otherwise hang into the next test.
 */
class AppRule(private val compose: ComposeTestRule = createEmptyComposeRule()) : TestRule, ComposeTestRule by compose {
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            try {
                base.evaluate()
            } catch (failure: Throwable) {
                // Prints every root's semantics tree before rethrowing. runCatching keeps a
                // printing error from hiding the failure.
                runCatching { compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, _ -> println("ROOT $i\n" + compose.onAllNodes(isRoot())[i].printToString(99)) } }
                throw failure
            } finally {
                // 40 rounds of idling with 25 ms sleeps give off-thread work about one second to
                // post to the main thread and finish.
                repeat(40) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(25)
                }
            }
        }
    }, description)
}

/** Runs the main thread's posted work, letting [ms] of its clock pass. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/**
 * Waits for the [index]th node showing [text] (it may follow a server's answer), scrolls it into
 * view where it sits in a scrolling list, then taps it.
 */
fun ComposeTestRule.tap(text: String, index: Int = 0) {
    // Needs index + 1 matches before the indexed node exists.
    waitFor { onAllNodesWithText(text).fetchSemanticsNodes().size > index }
    val node = onAllNodesWithText(text)[index]
    // Scrolls only inside a scrolling container; otherwise the node is clicked where it is.
    if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
    node.performClick()
}

/** Scrolls the screen's lazy list until a node showing [text] is composed, then waits for it. */
fun ComposeTestRule.scrollToText(text: String) {
    // onNode needs exactly one lazy list on screen.
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    waitForText(text)
}

/** Waits for [condition], running meanwhile what the app posts to the main thread. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    // Each poll runs posted main-thread work without moving its clock. It gives up after 10 s.
    idle()
    condition()
}

/** Waits until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
