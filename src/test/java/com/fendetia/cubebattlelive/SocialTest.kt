package com.fendetia.cubebattlelive

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.fendetia.cubebattlelive.network.AuthTokenHolder
import com.fendetia.cubebattlelive.network.FriendRespondRequest
import com.fendetia.cubebattlelive.network.FriendUsernameRequest
import com.fendetia.cubebattlelive.network.RegisterTournamentRequest
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 11 and 12: friends between two accounts, and the notifications they and tournaments make. */
@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @get:Rule val compose = AppRule()

    private val session get() = TestApp.container.sessionRepository

    @Test
    fun friendRequestSentAcceptedByTheOtherAccountThenRemoved() {
        TestApp.resetDevice()
        val other = TestApp.signUp()
        TestApp.resetDevice()
        val me = TestApp.signUp()
        TestApp.launch()
        compose.tap("Friends")
        compose.onNodeWithText("Search By Username").performTextInput(TestApp.uniqueName("nobody"))
        compose.tap("SEND")
        compose.waitForText("No cuber is called", substring = true)
        compose.onNodeWithText("Search By Username").performTextClearance()
        compose.onNodeWithText("Search By Username").performTextInput(other)
        compose.tap("SEND")
        compose.waitForText("SENT REQUESTS")

        runBlocking {
            session.logout()
            session.login(other, "password123").getOrThrow()
        }
        compose.open("Friends")
        compose.waitForText("INCOMING REQUESTS")
        compose.tap("Accept")
        compose.waitForText("Remove")
        compose.onNodeWithText(me).assertExists()
        compose.tap("Remove")
        compose.waitForText("No friends yet")
    }

    @Test
    fun notificationsShowUnreadMarkAllReadAndOpenWhatTheyAreAbout() {
        TestApp.resetDevice()
        val friend = TestApp.signUp()
        val friendToken = AuthTokenHolder.token
        TestApp.resetDevice()
        TestApp.signUp()
        runBlocking {
            val api = TestApp.container.api
            api.registerTournament(RegisterTournamentRequest("pyraminx-sprint"))
            api.sendFriendRequest(FriendUsernameRequest(friend))
            val myToken = AuthTokenHolder.token
            AuthTokenHolder.token = friendToken
            api.respondToFriendRequest(FriendRespondRequest(api.friends().incoming.single().requestId, "accept"))
            AuthTokenHolder.token = myToken
        }
        TestApp.launch()
        compose.tap("Notifications")
        compose.waitForText("Friend added")
        compose.tap("Mark all read")
        compose.waitFor { compose.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }

        compose.tap("Registered")
        compose.waitForText("MY ENTRY")
        compose.onNodeWithText("Pyraminx Sprint").assertExists()
        compose.tap("Close")
        compose.tap("Notifications")
        compose.tap("Friend added")
        compose.waitForText("YOUR FRIENDS")
        compose.onNodeWithText(friend).assertExists()
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
