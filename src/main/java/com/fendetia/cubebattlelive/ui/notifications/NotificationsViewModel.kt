/*
 * Keeps a notifications feed as Compose-observable state, loaded from the API when created and on
 * request. The list, unread count, loading flag and error text are written inside viewModelScope
 * coroutines; marking all read clears the counter, then reloads.
 */
package com.fendetia.cubebattlelive.ui.notifications

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.MarkNotificationsRequest
import com.fendetia.cubebattlelive.network.RemoteNotification
import com.fendetia.cubebattlelive.network.apiCall
import kotlinx.coroutines.launch

class NotificationsViewModel(private val api: ApiService) : ViewModel() {
    var notifications by mutableStateOf<List<RemoteNotification>>(emptyList())
        private set
    var unread by mutableIntStateOf(0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The first load starts on construction, so the screen needs no explicit call.
     */
    init { refresh() }

    fun refresh() {
        isLoading = true
        viewModelScope.launch {
            try {
                val response = apiCall { api.notifications() }
                notifications = response.notifications
                unread = response.unread
                // On failure the previous list and count remain; only a success clears an earlier
                // error.
                errorMessage = null
            } catch (e: ApiException) {
                // Only ApiException is caught here; other exceptions leave the coroutine uncaught.
                errorMessage = e.message
            } finally {
                // Runs on success and failure alike, so the spinner always stops.
                isLoading = false
            }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            // Failures are ignored; the counter is cleared and the feed reloaded either way.
            runCatching { apiCall { api.markNotificationsRead(MarkNotificationsRequest()) } }
            // Shows zero immediately; a successful refresh then replaces it with the server's
            // count.
            unread = 0
            refresh()
        }
    }
}
