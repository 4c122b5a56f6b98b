/*
 * Holds Compose-observable state for a leaderboard screen: the chosen event, the last fetched
 * feed, a loading flag and an error text. Creating the model loads the default event at once, and
 * picking a different event stores it and loads again. Each load captures the event when it is
 * called and runs in viewModelScope, so the work is cancelled along with the model.
 */
package com.fendetia.cubebattlelive.ui.leaderboards

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.LeaderboardFeedResponse
import com.fendetia.cubebattlelive.network.apiCall
import kotlinx.coroutines.launch

class LeaderboardsViewModel(
    private val api: ApiService
) : ViewModel() {

    var selectedEvent by mutableStateOf("3x3x3")
        private set

    var feed by mutableStateOf<LeaderboardFeedResponse?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    init {
        load()
    }

    // Uses the built-in event list when the feed has no events.
    val events: List<String>
        get() = feed?.events?.takeIf { it.isNotEmpty() } ?: FALLBACK_EVENTS

    fun selectEvent(event: String) {
        // Picking the event already shown returns early, so no second request starts.
        if (event == selectedEvent) return
        selectedEvent = event
        load()
    }

    fun load() {
        isLoading = true
        errorMessage = null
        // An answer that arrives after another event was picked changes nothing; that event's own
        // request sets the feed, the error and the loading flag.
        val event = selectedEvent

        viewModelScope.launch {
            try {
                val response = apiCall {
                    api.leaderboards(event)
                }

                if (event == selectedEvent) feed = response
            } catch (apiError: ApiException) {
                // The feed is not cleared here, so any earlier feed stays alongside the message.
                if (event == selectedEvent) errorMessage = apiError.message
            } finally {
                if (event == selectedEvent) isLoading = false
            }
        }
    }
}

/**
 * Read by events whenever the feed is null or lists no events.
 */
val FALLBACK_EVENTS: List<String> = listOf(
    "2x2x2",
    "3x3x3",
    "4x4x4",
    "5x5x5",
    "6x6x6",
    "7x7x7",
    "One-Handed",
    "Pyraminx",
    "Megaminx",
    "Skewb",
    "Square-1",
    "Clock",
    "FTO"
)
