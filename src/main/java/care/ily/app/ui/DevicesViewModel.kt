/*
 * Keeps the guardian's device list and dialog state in one StateFlow that DevicesScreen collects.
 * Each action launches in viewModelScope and returns its Job. A failure is never rethrown; it
 * lands in State.error and stays there until clearError. Create reloads the whole list, while
 * rename and delete patch the list in place from the server's reply.
 */
package care.ily.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import care.ily.app.data.GuardianRepository
import care.ily.app.data.remote.dto.CreateDeviceResponse
import care.ily.app.data.remote.dto.DeviceDto
import care.ily.app.di.AppContainer

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The guardian's devices. A new device's pairing response stays in State.created until the screen
// closes its QR dialog.
class DevicesViewModel(private val repo: GuardianRepository) : ViewModel() {

    /**
     * loading is only ever set by refresh. error holds the last failure's message, or a Russian
     * fallback when the exception carries none.
     */
    data class State(
        val loading: Boolean = false,
        val devices: List<DeviceDto> = emptyList(),
        val created: CreateDeviceResponse? = null,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Returns the Job so a caller can await or cancel the reload.
     */
    fun load(): Job = viewModelScope.launch { refresh() }

    fun create(name: String): Job = viewModelScope.launch {
        // created is set before the reload, so the pairing dialog still appears if the reload then
        // fails.
        runCatching { repo.createDevice(name) }
            .onSuccess { created ->
                _state.update { it.copy(created = created) }
                // The new device appears in the list once the server has it.
                refresh()
            }
            .onFailure { e -> _state.update { it.copy(error = e.message ?: "Ошибка") } }
    }

    /** Closes the pairing dialog. */
    fun dismissCreated() {
        _state.update { it.copy(created = null) }
    }

    fun rename(id: String, name: String): Job = viewModelScope.launch {
        // The server's DeviceDto replaces the entry with the same id. If no entry matches, the
        // list stays unchanged.
        runCatching { repo.rename(id, name.trim()) }
            .onSuccess { updated ->
                _state.update { s -> s.copy(devices = s.devices.map { if (it.id == id) updated else it }) }
            }
            .onFailure { e -> _state.update { it.copy(error = e.message ?: "Ошибка переименования") } }
    }

    fun delete(id: String): Job = viewModelScope.launch {
        // Removal is local only; no reload follows a successful delete.
        runCatching { repo.delete(id) }
            .onSuccess { _state.update { s -> s.copy(devices = s.devices.filterNot { it.id == id }) } }
            .onFailure { e -> _state.update { it.copy(error = e.message ?: "Ошибка удаления") } }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    // Copies rather than replaces the state, so a pending created stays shown across a reload.
    private suspend fun refresh() {
        // Clearing error first means a successful reload also hides an older failure. A failed
        // reload keeps the old list, because only loading and error change: with three devices
        // shown and the network down, the three rows stay and the error appears.
        _state.update { it.copy(loading = true, error = null) }
        runCatching { repo.devices() }
            .onSuccess { list -> _state.update { it.copy(loading = false, devices = list) } }
            .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Ошибка") } }
    }

    companion object {
        /**
         * The factory is used only when no DevicesViewModel exists yet for the owner.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { DevicesViewModel(container.guardianRepository) }
        }
    }
}
