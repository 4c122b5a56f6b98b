/*
 * Robolectric tests of the account flows, run against a server started once for the class. The UI
 * tests work through AppRule's compose rule: they tap and type by visible text, then wait on text
 * or on SessionRepository state. The session tests build fresh SessionRepository instances over
 * the container's api and a new TokenStore, to check bootstrap apart from the UI. Four of the five
 * tests start with TestApp.resetDevice, and TestApp.signUp returns the username of a new account
 * with password "password123".
 */
package com.fendetia.cubebattlelive

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fendetia.cubebattlelive.data.SessionRepository
import com.fendetia.cubebattlelive.data.SessionState
import com.fendetia.cubebattlelive.data.TokenStore
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.ui.auth.AuthMode
import com.fendetia.cubebattlelive.ui.auth.AuthViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 4: sign up and in, session restore, sign out and account deletion. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = AppRule()

    /**
     * A getter, so every use reads TestApp.container afresh.
     */
    private val container get() = TestApp.container
    /**
     * A new store on each call; the asserts rely on separate instances reading the same persisted
     * token and user.
     */
    private fun tokenStore() = TokenStore(ApplicationProvider.getApplicationContext())

    @Test
    fun signUpSignOutAndSignInFromProfileWithServerErrorsUnderTheForm() {
        // The account is made and then the device reset, so the server knows the username while
        // the app starts signed out.
        TestApp.resetDevice()
        val taken = TestApp.signUp()
        TestApp.resetDevice()
        val name = TestApp.uniqueName()
        TestApp.launch()
        compose.tap("Profile")
        compose.tap("Sign up")
        compose.onNodeWithText("Username").performTextInput(taken)
        compose.onNodeWithText("Email").performTextInput("$name@example.com")
        compose.onNodeWithText("Password").performTextInput("password123")
        compose.tap("Create account")
        // The server's rejection must appear as text on the form, and the other fields are kept
        // for the retry.
        compose.waitForText("That username is taken.")

        compose.onNodeWithText("Username").performTextClearance()
        compose.onNodeWithText("Username").performTextInput(name)
        compose.tap("Create account")
        compose.waitFor { container.sessionRepository.state.value is SessionState.SignedIn }
        compose.tap("Profile")
        compose.waitForText("@$name")

        compose.tap("Sign out")
        compose.waitFor { container.sessionRepository.state.value == SessionState.SignedOut }
        compose.tap("Profile")
        compose.tap("Sign in")
        compose.onNodeWithText("Username or email").performTextInput("$name@example.com")
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("password123")
        // Submits through the keyboard action, so sign-in is covered without the button.
        compose.onNodeWithText("Password").performImeAction()
        compose.waitFor { container.sessionRepository.state.value is SessionState.SignedIn }
        compose.tap("Profile")
        compose.waitForText("@$name")
    }

    @Test
    fun storedSessionIsRestoredAndOneTheServerRejectsIsCleared() = runBlocking {
        TestApp.resetDevice()
        val name = TestApp.signUp()
        // A fresh repository over the stored token stands in for an app restart.
        val restored = SessionRepository(container.api, tokenStore())
        restored.bootstrap()
        assertEquals(name, (restored.state.value as SessionState.SignedIn).user.username)

        // Keeps the stored user but swaps in a token the server rejects, so bootstrap must check
        // with the server.
        tokenStore().save("no-such-token", tokenStore().readUserJson()!!)
        val rejected = SessionRepository(container.api, tokenStore())
        rejected.bootstrap()
        assertEquals(SessionState.SignedOut, rejected.state.value)
        assertNull(tokenStore().readToken())
    }

    @Test
    fun bootstrapWithoutTokenSignsOutAndOfflineKeepsTheCachedUser() = runBlocking {
        TestApp.resetDevice()
        val empty = SessionRepository(container.api, tokenStore())
        empty.bootstrap()
        assertEquals(SessionState.SignedOut, empty.state.value)

        val name = TestApp.signUp()
        val offline = SessionRepository(container.api, tokenStore())
        // With the server unreachable, bootstrap keeps the cached user instead of signing out, and
        // that state equals the app's own.
        TestApp.offline { runBlocking { offline.bootstrap() } }
        assertEquals(name, (offline.state.value as SessionState.SignedIn).user.username)
        assertEquals(container.sessionRepository.state.value, offline.state.value)
    }

    @Test
    fun deletingTheAccountNeedsThePasswordAndClearsLocalSolves() {
        TestApp.resetDevice()
        val name = TestApp.signUp()
        // A local solve that account deletion must clear.
        container.solveRepository.addSolve(SolveRecord.create(CubeEvent.THREE_BY_THREE, "R U", 12_000, SolvePenalty.NONE))
        TestApp.launch()
        compose.tap("Profile")
        compose.tap("Delete data and account")
        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.tap("Delete")
        compose.waitForText("That password is wrong.")
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput("password123")
        compose.tap("Delete")
        compose.waitFor { container.sessionRepository.state.value == SessionState.SignedOut }
        compose.waitFor { container.solveRepository.solves.value.isEmpty() }
        // After deletion the same credentials no longer log in.
        assertTrue(runBlocking { container.sessionRepository.login(name, "password123") }.isFailure)
    }

    @Test
    fun submitNeedsBothLoginFieldsAndSignUpLengths() {
        val auth = AuthViewModel(container.sessionRepository)
        auth.identifier = "cuber"
        assertFalse(auth.canSubmit)
        auth.password = "x"
        assertTrue(auth.canSubmit)
        auth.switchMode(AuthMode.SIGNUP)
        // " ab " fails and later "abc" passes with the same email and an 8-character password.
        auth.username = " ab "
        auth.email = "ab@example.com"
        // 1234567 is too short; 12345678 is accepted once the username passes.
        auth.password = "1234567"
        assertFalse(auth.canSubmit)
        auth.password = "12345678"
        assertFalse(auth.canSubmit)
        auth.username = "abc"
        assertTrue(auth.canSubmit)
    }

    companion object {
        /**
         * Runs once before any test in the class; sign-up, login and bootstrap all need it.
         */
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
