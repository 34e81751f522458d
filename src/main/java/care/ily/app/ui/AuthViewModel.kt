/*
 * Runs email sign-in, Google sign-in, registration and logout through AuthRepository in
 * viewModelScope and exposes one State flow for the auth screen. Each sign-in or registration call
 * sets loading, awaits the repository, then replaces the whole state with loading off and, on
 * failure, an error message. Logout calls leave the state untouched. Instances come from the
 * companion factory, which takes the repository from AppContainer.
 */
package care.ily.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import care.ily.app.auth.GoogleSignIn
import care.ily.app.data.AuthRepository
import care.ily.app.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel per auth screen. Holds the in-flight state so a screen
 * recreation (rotation) doesn't lose the error / spinner.
 */
class AuthViewModel(private val repo: AuthRepository) : ViewModel() {

    /**
     * A null error means no banner. Every call writes a brand-new State, so starting an action
     * clears any earlier error.
     */
    data class State(
        val loading: Boolean = false,
        val error: String? = null
    )

    private val _state = MutableStateFlow(State())
    /**
     * Read-only view of _state; only this class writes it.
     */
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The Job is returned so callers can await or cancel. Email is trimmed but the password is
     * sent as typed. The Russian fallback text is used only when the throwable has no message.
     */
    fun login(email: String, password: String): Job = viewModelScope.launch {
        _state.value = State(loading = true)
        runCatching { repo.login(email.trim(), password) }
            .onSuccess { _state.value = State(loading = false) }
            .onFailure { _state.value = State(loading = false, error = it.message ?: "Ошибка входа") }
    }

    /**
     * Google sign-in: fetch an ID token, then log in with it. On failure or
     * cancellation surface a message in the screen's error banner.
     */
    fun loginWithGoogle(context: Context): Job = viewModelScope.launch {
        _state.value = State(loading = true)
        // Only the Token result reaches the repository. Cancelled and Error set their own messages
        // without a network call.
        when (val fetched = GoogleSignIn.signIn(context)) {
            is GoogleSignIn.Result.Token ->
                runCatching { repo.loginGoogle(fetched.idToken) }
                    .onSuccess { _state.value = State(loading = false) }
                    .onFailure { _state.value = State(loading = false, error = it.message ?: "Ошибка входа через Google") }
            is GoogleSignIn.Result.Cancelled ->
                _state.value = State(loading = false, error = "Вход через Google отменён")
            is GoogleSignIn.Result.Error ->
                _state.value = State(loading = false, error = "Google: ${fetched.message}")
        }
    }

    fun register(email: String, password: String, name: String): Job = viewModelScope.launch {
        _state.value = State(loading = true)
        // Name is trimmed like email; password is not.
        runCatching { repo.register(email.trim(), password, name.trim()) }
            .onSuccess { _state.value = State(loading = false) }
            .onFailure { _state.value = State(loading = false, error = it.message ?: "Ошибка регистрации") }
    }

    /**
     * None of the logout calls change state.
     */
    fun logout(): Job = viewModelScope.launch { repo.logout() }
    fun logoutGuardian(): Job = viewModelScope.launch { repo.logoutGuardian() }
    fun logoutAll(): Job = viewModelScope.launch { repo.logoutAll() }

    fun clearError() {
        // copy keeps the current loading flag and drops only the message.
        _state.value = _state.value.copy(error = null)
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { AuthViewModel(container.authRepository) }
        }
    }
}
