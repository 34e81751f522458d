/*
 * Holds one device's detail-screen state in a single StateFlow and changes it only from coroutines
 * in viewModelScope. Nothing is fetched until load is called, which replaces the whole state with
 * fresh data. rename, saveRules and delete each make one repository call and update only the
 * fields that call affects. Any failure is stored in error until clearError is called.
 */
package care.ily.app.ui.guardian.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import care.ily.app.data.GuardianRepository
import care.ily.app.data.remote.dto.ActivityBucketDto
import care.ily.app.data.remote.dto.AlertRuleDto
import care.ily.app.data.remote.dto.DeviceDto
import care.ily.app.data.remote.dto.EventDto
import care.ily.app.di.AppContainer

import java.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel экрана карточки устройства: загружает устройство, активность за сутки, события и
 * правила параллельно; мутации (rename/rules/delete) шлют запрос и обновляют локальный
 * стейт. Удаление выставляет [State.deleted].
 */
class DeviceDetailViewModel(
    private val repo: GuardianRepository,
    private val deviceId: String,
) : ViewModel() {

    /**
     * loading starts true so the screen shows progress before the first load finishes; deleted is
     * only ever set to true.
     */
    data class State(
        val loading: Boolean = true,
        val device: DeviceDto? = null,
        val activity: List<ActivityBucketDto> = emptyList(),
        val events: List<EventDto> = emptyList(),
        val rules: AlertRuleDto? = null,
        val error: String? = null,
        val savedRules: Boolean = false, // сигнал "правила сохранены"
        val deleted: Boolean = false, // сигнал об успешном удалении
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Грузит всё разом параллельно; при любой ошибке роняет загрузку целиком. */
    fun load() = viewModelScope.launch {
        /**
         * Clearing error lets a retry show progress instead of the old message, and the previous
         * data stays visible meanwhile.
         */
        _state.update { it.copy(loading = true, error = null) }
        val now = Instant.now().toString()
        /**
         * The activity window is the 86400 seconds (24 hours) before now, sent as ISO-8601
         * strings; the two Instant.now() calls may differ slightly.
         */
        val dayAgo = Instant.now().minusSeconds(86400).toString()
        runCatching {
            // coroutineScope makes the four requests children: if one throws, the others are
            // cancelled and runCatching gets the exception, so the state never holds a partial
            // result.
            coroutineScope {
                val dDevice = async { repo.device(deviceId) }
                val dActivity = async { repo.activity(deviceId, from = dayAgo, to = now) }
                val dEvents = async { repo.events(deviceId, limit = 20) }
                val dRules = async { repo.rules(deviceId) }
                // A fresh State also resets error, savedRules and deleted to their defaults.
                State(
                    loading = false,
                    device = dDevice.await(),
                    activity = dActivity.await(),
                    events = dEvents.await(),
                    rules = dRules.await(),
                )
            }
        }.onSuccess { s -> _state.value = s }
            .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "Ошибка") } }
    }

    fun rename(name: String) = viewModelScope.launch {
        // On success the device is replaced by the object the repository returns, not patched
        // locally.
        runCatching { repo.rename(deviceId, name.trim()) }
            .onSuccess { updated -> _state.update { it.copy(device = updated) } }
            .onFailure { e -> _state.update { it.copy(error = e.message ?: "Ошибка переименования") } }
    }

    fun saveRules(rule: AlertRuleDto) = viewModelScope.launch {
        // Resetting first means a repeated save still goes from false to true, so observers see a
        // new value, because StateFlow skips equal values.
        _state.update { it.copy(savedRules = false) }
        runCatching { repo.putRules(deviceId, rule) }
            .onSuccess { saved -> _state.update { it.copy(rules = saved, savedRules = true) } }
            .onFailure { e -> _state.update { it.copy(error = e.message ?: "Ошибка сохранения") } }
    }

    fun delete() = viewModelScope.launch {
        // On success only deleted changes; the loaded data stays in state.
        runCatching { repo.delete(deviceId) }
            .onSuccess { _state.update { it.copy(deleted = true) } }
            .onFailure { e -> _state.update { it.copy(error = e.message ?: "Ошибка удаления") } }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    companion object {
        /**
         * deviceId is fixed at construction, so each instance serves exactly one device.
         */
        fun factory(container: AppContainer, deviceId: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { DeviceDetailViewModel(container.guardianRepository, deviceId) }
            }
    }
}
