package com.fendetia.cubebattlelive

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.stub.StubApiServer
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** The stub server, started once per test JVM, and the app that talks to it. */
object TestApp {
    val server = StubApiServer()
    private val baseUrl = server.start(0).also { System.setProperty(ApiClient.BASE_URL_PROPERTY, it) }

    /** Call from @BeforeClass: the application reads the server's address when it is created. */
    fun startServer() = baseUrl

    val container: AppContainer
        get() = ApplicationProvider.getApplicationContext<Application>().let { (it as CubeBattleLiveApp).container }

    fun uniqueName(prefix: String = "cuber") = prefix + UUID.randomUUID().toString().take(6)

    /** Stored data outlives a test in this JVM: each test starts signed out with no solves. */
    fun resetDevice() = runBlocking {
        container.sessionRepository.logout()
        container.solveRepository.clearLocal()
    }

    /** Signs up a new account through the app's session repository; returns its username. */
    fun signUp(username: String = uniqueName()): String = runBlocking {
        container.sessionRepository.signup(username, "$username@example.com", "password123").getOrThrow()
        username
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

/** Waits (on the test clock) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
