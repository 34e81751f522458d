/*
 * Keeps the alerts screen state in one StateFlow, fed by a one-shot repository fetch and a socket
 * stream collected for the view model's lifetime. A successful load replaces the whole list,
 * including socket alerts prepended before it finished. Acknowledging changes the local list only
 * after the repository call succeeds.
 */
package care.ily.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import care.ily.app.data.GuardianRepository
import care.ily.app.data.remote.dto.AlertDto
import care.ily.app.di.AppContainer

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AlertsViewModel(
    private val repo: GuardianRepository,
    private val container: AppContainer,
) : ViewModel() {

    data class State(
        val loading: Boolean = false,
        val alerts: List<AlertDto> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        // Live alerts from the socket are put in front of the list.
        viewModelScope.launch {
            container.webSocket.alerts.collect { a ->
                _state.update { s -> s.copy(alerts = listOf(a) + s.alerts) }
            }
        }
    }

    fun load(): Job = viewModelScope.launch {
        _state.update { it.copy(loading = true, error = null) }
        // On failure the current alerts stay and only the error is set, with a fixed fallback text
        // when the exception has no message.
        runCatching { repo.alerts() }
            .onSuccess { list -> _state.value = State(loading = false, alerts = list) }
            .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Ошибка") } }
    }

    /**
     * A failed call leaves state unchanged and sets no error. On success, every alert with the
     * matching id is marked "ack".
     */
    fun ack(id: String): Job = viewModelScope.launch {
        runCatching { repo.ack(id) }.onSuccess {
            _state.update { s ->
                s.copy(alerts = s.alerts.map { a -> if (a.id == id) a.copy(state = "ack") else a })
            }
        }
    }

    companion object {
        /**
         * Passes the container's repository plus the container itself, whose socket init collects.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { AlertsViewModel(container.guardianRepository, container) }
        }
    }
}
