/*
 * Sets up two accounts on one device: the first is signed up and its token kept, then the device
 * is reset and the second signs up, and that second account is the one the app shows. The first
 * account acts through TestApp.asAccount while the app sits on the Timer. Reopening Friends or
 * Notifications must then show what it did. The tests cover sending, accepting and removing
 * friends, and notifications with mark-all-read and opening what they point to.
 */
package com.fendetia.cubebattlelive

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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

    @Test
    fun friendRequestReachesTheOpenAppIsAcceptedRemovedAndSentByUsername() {
        TestApp.resetDevice()
        val other = TestApp.signUp()
        // The token is read right after signUp, before resetDevice logs this account out.
        val otherToken = AuthTokenHolder.token
        TestApp.resetDevice()
        val me = TestApp.signUp()
        TestApp.launch()
        compose.tap("Profile")
        // Waits for the profile to load, when exactly two nodes show 0.
        compose.waitFor { compose.onAllNodesWithText("0").fetchSemanticsNodes().size == 2 }
        compose.tap("Friends")
        compose.waitForText("No friends yet")
        // A fresh random name belongs to no account, so SEND reports that no cuber has it.
        compose.onNodeWithText("Search By Username").performTextInput(TestApp.uniqueName("nobody"))
        compose.tap("SEND")
        compose.waitForText("No cuber is called", substring = true)

        // The other account acts while this one is on the Timer; the sections show it when opened again.
        compose.tap("Timer")
        // The other account sends a request to this one while Friends is not on screen.
        TestApp.asAccount(otherToken) { sendFriendRequest(FriendUsernameRequest(me)) }
        compose.tap("Friends")
        compose.waitForText("INCOMING REQUESTS")
        compose.tap("Accept")
        compose.waitForText("Remove")
        compose.onNodeWithText(other).assertExists()
        compose.tap("Profile")
        // After accepting, the profile shows a 1.
        compose.waitForText("1")
        compose.tap("Friends")
        compose.tap("Remove")
        compose.waitForText("No friends yet")
        // After removal, sending to the former friend by username lists them under SENT REQUESTS.
        compose.onNodeWithText("Search By Username").performTextInput(other)
        compose.tap("SEND")
        compose.waitForText("SENT REQUESTS")
    }

    @Test
    fun notificationsShowUnreadMarkAllReadAndOpenWhatTheyAreAbout() {
        TestApp.resetDevice()
        val friend = TestApp.signUp()
        val friendToken = AuthTokenHolder.token
        TestApp.resetDevice()
        TestApp.signUp()
        // Both actions run as this account before launch, so the app's first Notifications load
        // already shows the registration.
        runBlocking {
            val api = TestApp.container.api
            api.registerTournament(RegisterTournamentRequest("pyraminx-sprint"))
            api.sendFriendRequest(FriendUsernameRequest(friend))
        }
        TestApp.launch()
        compose.tap("Notifications")
        compose.waitForText("Registered")
        compose.tap("Timer")
        // The friend accepts the request by its requestId; single() fails unless exactly one
        // request is incoming.
        TestApp.asAccount(friendToken) { respondToFriendRequest(FriendRespondRequest(friends().incoming.single().requestId, "accept")) }
        compose.tap("Notifications")
        compose.waitForText("Friend added")
        compose.tap("Mark all read")
        // The Mark all read button disappears once nothing is unread.
        compose.waitFor { compose.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }

        // Opening the Registered notification leads to that tournament's details with this
        // account's entry.
        compose.tap("Registered")
        compose.waitForText("MY ENTRY")
        compose.onNodeWithText("Pyraminx Sprint").assertExists()
        compose.tap("Close")
        compose.tap("Notifications")
        compose.tap("Friend added")
        compose.waitForText("YOUR FRIENDS")
        compose.waitForText(friend)
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { TestApp.startServer() }
    }
}
