/*
 * Holds the app's login session as a StateFlow of SessionState and keeps it in step with
 * TokenStore and the shared AuthTokenHolder token. Bootstrap, login, signup and refreshUser each
 * fetch a user from the API, save the token plus the user serialized as JSON through persist, and
 * publish SignedIn. Logout, account deletion and an unauthorized bootstrap check all go through
 * clearSession, which resets the token, the storage and the state together.
 */
package com.fendetia.cubebattlelive.data

import com.fendetia.cubebattlelive.network.ApiClient
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.AuthTokenHolder
import com.fendetia.cubebattlelive.network.DeleteAccountRequest
import com.fendetia.cubebattlelive.network.LoginRequest
import com.fendetia.cubebattlelive.network.LoginResponse
import com.fendetia.cubebattlelive.network.MobileUser
import com.fendetia.cubebattlelive.network.SignupRequest
import com.fendetia.cubebattlelive.network.apiCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    /**
     * Stays Loading until bootstrap, a login or a signup writes it.
     */
    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /**
     * Null in every state but SignedIn, including Loading.
     */
    val currentUser: MobileUser?
        get() = (_state.value as? SessionState.SignedIn)?.user

    /**
     * Restores any stored token + cached user for instant UI,
     * then validates the token against the server.
     */
    suspend fun bootstrap() {
        val token = tokenStore.readToken()
        if (token.isNullOrBlank()) {
            _state.value = SessionState.SignedOut
            return
        }
        // Published before validation; clearSession removes it again if the server rejects it.
        AuthTokenHolder.token = token

        // Show cached user immediately
        tokenStore.readUserJson()?.let { cached ->
            runCatching { ApiClient.json.decodeFromString(MobileUser.serializer(), cached) }
                .onSuccess { _state.value = SessionState.SignedIn(it) }
        }

        // Validate the token against the server
        try {
            // Exceptions other than ApiException are not caught here and propagate out of
            // bootstrap.
            val me = apiCall { api.me() }
            persist(token, me.user)
            _state.value = SessionState.SignedIn(me.user)
        } catch (e: ApiException) {
            if (e.unauthorized) {
                clearSession()
            } else {
                // Any other API error — keep the cached session if we have one
                if (_state.value !is SessionState.SignedIn) _state.value = SessionState.SignedOut
            }
        }
    }

    /**
     * runCatching turns any thrown failure into Result.failure. Only the identifier is trimmed,
     * while the password is sent unchanged.
     */
    suspend fun login(identifier: String, password: String): Result<Unit> = runCatching {
        val response = apiCall { api.login(LoginRequest(identifier.trim(), password)) }
        applyLogin(response)
    }

    suspend fun signup(username: String, email: String, password: String): Result<Unit> = runCatching {
        val response = apiCall { api.signup(SignupRequest(username.trim(), email.trim(), password)) }
        applyLogin(response)
    }

    suspend fun logout() {
        clearSession()
    }

    /** Re-fetches the user; failures are ignored. */
    suspend fun refreshUser() {
        val token = AuthTokenHolder.token ?: return
        // Any failure, a 401 included, leaves both the state and the stored session untouched.
        runCatching {
            val me = apiCall { api.me() }
            persist(token, me.user)
            _state.value = SessionState.SignedIn(me.user)
        }
    }

    /**
     * clearSession runs only if the delete call returns without throwing, so a wrong password
     * keeps the user signed in.
     */
    suspend fun deleteAccount(password: String): Result<Unit> = runCatching {
        apiCall { api.deleteAccount(DeleteAccountRequest(password)) }
        clearSession()
    }

    private suspend fun applyLogin(response: LoginResponse) {
        AuthTokenHolder.token = response.token
        persist(response.token, response.user)
        _state.value = SessionState.SignedIn(response.user)
    }

    /**
     * Saving the token and the user together is what lets bootstrap show the cached user before
     * the server replies.
     */
    private suspend fun persist(token: String, user: MobileUser) {
        val userJson = ApiClient.json.encodeToString(MobileUser.serializer(), user)
        tokenStore.save(token, userJson)
    }

    private suspend fun clearSession() {
        AuthTokenHolder.token = null
        tokenStore.clear()
        _state.value = SessionState.SignedOut
    }
}
