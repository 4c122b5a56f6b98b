/*
 * Builds every ViewModel in the app from one shared AppContainer, so screens never construct their
 * own repositories or API client. ViewModelProvider calls create with the requested class, and the
 * when block picks the first branch whose class fits, passing that ViewModel the container members
 * it needs. Each call returns a new instance; the provider decides whether an existing one is
 * reused. Adding a ViewModel means adding a branch here, or create throws for it.
 */
package com.fendetia.cubebattlelive.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fendetia.cubebattlelive.AppContainer
import com.fendetia.cubebattlelive.ui.auth.AuthViewModel
import com.fendetia.cubebattlelive.ui.friends.FriendsViewModel
import com.fendetia.cubebattlelive.ui.leaderboards.LeaderboardsViewModel
import com.fendetia.cubebattlelive.ui.notifications.NotificationsViewModel
import com.fendetia.cubebattlelive.ui.profile.ProfileViewModel
import com.fendetia.cubebattlelive.ui.sessions.SessionsViewModel
import com.fendetia.cubebattlelive.ui.settings.SettingsViewModel
import com.fendetia.cubebattlelive.ui.timer.TimerViewModel
import com.fendetia.cubebattlelive.ui.tournaments.TournamentsViewModel

/**
 * Shared Factory for every ViewModel in the app. Constructs each viewmodel
 * with the app-wide container's repositories.
 */
class CblViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {

    /**
     * Each branch builds a concrete ViewModel and casts it to T. The cast is unchecked at runtime
     * because of erasure, so the isAssignableFrom test before it is what ties the result to the
     * requested class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when {
            // isAssignableFrom is true when modelClass equals the listed class or is a supertype
            // of it. Branches are tried top to bottom, and the first match decides.
            modelClass.isAssignableFrom(AppViewModel::class.java) ->
                AppViewModel(container.sessionRepository, container.solveRepository, container.userPrefsRepository) as T
            modelClass.isAssignableFrom(AuthViewModel::class.java) ->
                AuthViewModel(container.sessionRepository) as T
            // TimerViewModel, ProfileViewModel and SettingsViewModel also take the raw API client
            // as well as repositories, whereas LeaderboardsViewModel, TournamentsViewModel,
            // FriendsViewModel and NotificationsViewModel get only the API.
            modelClass.isAssignableFrom(TimerViewModel::class.java) ->
                TimerViewModel(container.solveRepository, container.userPrefsRepository, container.api) as T
            modelClass.isAssignableFrom(SessionsViewModel::class.java) ->
                SessionsViewModel(container.solveRepository, container.userPrefsRepository) as T
            modelClass.isAssignableFrom(LeaderboardsViewModel::class.java) ->
                LeaderboardsViewModel(container.api) as T
            modelClass.isAssignableFrom(ProfileViewModel::class.java) ->
                ProfileViewModel(container.sessionRepository, container.solveRepository, container.api) as T
            modelClass.isAssignableFrom(TournamentsViewModel::class.java) ->
                TournamentsViewModel(container.api) as T
            modelClass.isAssignableFrom(FriendsViewModel::class.java) ->
                FriendsViewModel(container.api) as T
            modelClass.isAssignableFrom(NotificationsViewModel::class.java) ->
                NotificationsViewModel(container.api) as T
            modelClass.isAssignableFrom(SettingsViewModel::class.java) ->
                SettingsViewModel(container.api, container.userPrefsRepository, container.solveRepository) as T
            else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
}
