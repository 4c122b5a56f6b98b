/*
 * Holds Compose-observable state for a friends screen: the feed, the typed username, a loading
 * flag and an error message. Sending, responding and removing each run in viewModelScope, call the
 * API through apiCall, then reload the feed. An ApiException from any call puts its message in
 * errorMessage; construction starts the first load.
 */
package com.fendetia.cubebattlelive.ui.friends

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.FriendRemoveRequest
import com.fendetia.cubebattlelive.network.FriendRespondRequest
import com.fendetia.cubebattlelive.network.FriendUsernameRequest
import com.fendetia.cubebattlelive.network.FriendsFeedResponse
import com.fendetia.cubebattlelive.network.apiCall
import kotlinx.coroutines.launch

// ViewModel for the Friends screen.
class FriendsViewModel(private val api: ApiService) : ViewModel() {
    /**
     * The empty default feed shows until the first load finishes.
     */
    var feed by mutableStateOf(FriendsFeedResponse())
        private set
    var username by mutableStateOf("")   // friend-request input
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Loading starts on construction, so the screen needs no explicit first call.
     */
    init {
        refresh()
    }

    // Reload the whole Friends feed.
    fun refresh() {
        // The flag is raised before launching and lowered in finally, so it resets after both
        // success and ApiException.
        isLoading = true
        viewModelScope.launch {
            try {
                feed = apiCall { api.friends() }
            } catch (e: ApiException) {
                errorMessage = e.message
            } finally {
                isLoading = false
            }
        }
    }

    // Send a friend request to the typed username.
    fun sendRequest() {
        val cleaned = username.trim()
        // Whitespace-only input such as "  " trims to empty and sends nothing.
        if (cleaned.isEmpty()) return
        errorMessage = null
        viewModelScope.launch {
            try {
                apiCall { api.sendFriendRequest(FriendUsernameRequest(cleaned)) }
                // The input is cleared only after the request succeeds; on failure the text stays
                // for another try.
                username = ""
                feed = apiCall { api.friends() }
            } catch (e: ApiException) {
                errorMessage = e.message
            }
        }
    }

    // Respond to an incoming request, then refresh.
    fun respond(requestId: String, action: String) {
        // Earlier errors are cleared so only this action's failure is shown.
        errorMessage = null
        viewModelScope.launch {
            try {
                apiCall { api.respondToFriendRequest(FriendRespondRequest(requestId = requestId, action = action)) }
                feed = apiCall { api.friends() }
            } catch (e: ApiException) {
                errorMessage = e.message
            }
        }
    }

    // Remove a friend, then refresh.
    fun remove(userId: String) {
        errorMessage = null
        viewModelScope.launch {
            try {
                apiCall { api.removeFriend(FriendRemoveRequest(userId = userId)) }
                // The reload runs only if removal succeeded, because a throw skips to the catch.
                feed = apiCall { api.friends() }
            } catch (e: ApiException) {
                errorMessage = e.message
            }
        }
    }
}
