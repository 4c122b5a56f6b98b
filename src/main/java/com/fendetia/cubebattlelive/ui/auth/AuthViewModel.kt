/*
 * Holds the login and signup form as Compose state and submits it through SessionRepository. The
 * mode picks which fields canSubmit checks and which repository call submit makes, and
 * errorMessage holds only the latest failure.
 */
package com.fendetia.cubebattlelive.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.data.SessionRepository
import com.fendetia.cubebattlelive.network.ApiException
import kotlinx.coroutines.launch

class AuthViewModel(private val sessionRepository: SessionRepository) : ViewModel() {

    var mode by mutableStateOf(AuthMode.LOGIN)
        private set
    /**
     * These four fields keep public setters so the form can write input straight into them.
     */
    var identifier by mutableStateOf("")
    var username by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var isSubmitting by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    fun switchMode(next: AuthMode) {
        // Reselecting the current mode returns early, so an existing error stays visible.
        if (next == mode) return
        mode = next
        errorMessage = null
    }

    val canSubmit: Boolean
        get() = when (mode) {
            AuthMode.LOGIN -> identifier.isNotBlank() && password.isNotBlank()
            // Only the username is trimmed: "  ab " fails with length 2, while an 8-space password
            // passes.
            AuthMode.SIGNUP -> username.trim().length >= 3 && email.isNotBlank() && password.length >= 8
        } && !isSubmitting

    fun submit() {
        if (!canSubmit) return
        errorMessage = null
        // Setting this before launch turns canSubmit false, so repeated taps return early until
        // the call finishes.
        isSubmitting = true
        viewModelScope.launch {
            val result = when (mode) {
                AuthMode.LOGIN -> sessionRepository.login(identifier, password)
                AuthMode.SIGNUP -> sessionRepository.signup(username, email, password)
            }
            // Cleared on success and failure alike, before the error is set.
            isSubmitting = false
            // Only an ApiException with a message shows its own text; any other failure, or a null
            // message, shows the generic text.
            result.onFailure { err ->
                errorMessage = (err as? ApiException)?.message ?: "Something went wrong. Please try again."
            }
        }
    }
}
