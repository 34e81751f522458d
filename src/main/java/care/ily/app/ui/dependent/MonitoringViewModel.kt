/*
 * Backs the monitoring screen with one state flow: it copies the probe's sensors once at
 * construction, then tracks its live magnitude for the ViewModel's lifetime. start and stop launch
 * or stop the sensor service and set monitoringOn without checking whether the service really
 * runs; disconnect also clears the stored device.
 */
package care.ily.app.ui.dependent

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import care.ily.app.data.local.TokenStore
import care.ily.app.di.AppContainer
import care.ily.app.sensor.SensorInfo
import care.ily.app.sensor.SensorProbe
import care.ily.app.sensor.SensorService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the monitoring UI. Holds the device's available sensors, starts and
 * stops the [SensorService], and surfaces the live magnitude reported by the
 * [SensorProbe].
 */
class MonitoringViewModel(
    private val probe: SensorProbe,
    private val tokenStore: TokenStore,
) : ViewModel() {

    data class State(
        val availableSensors: List<SensorInfo> = emptyList(),
        val accelerometer: SensorInfo? = null,
        val monitoringOn: Boolean = false,
        val liveMagnitude: Float = 0f,
    )

    val state: StateFlow<State>
    /**
     * Must be declared above init, because property initializers and init blocks run in textual
     * order and init reads it.
     */
    private val _state = MutableStateFlow(State())

    init {
        state = _state.asStateFlow()
        _state.value = _state.value.copy(
            availableSensors = probe.availableSensors,
            accelerometer = probe.accelerometer,
        )

        viewModelScope.launch {
            // Collection runs until viewModelScope is cancelled when the ViewModel is cleared;
            // update applies each copy atomically.
            probe.liveMagnitude.collect { magnitude ->
                _state.update { it.copy(liveMagnitude = magnitude) }
            }
        }
    }

    fun start(context: Context) {
        val intent = Intent(context, SensorService::class.java)
        // On newer Android versions the service must then call startForeground promptly.
        ContextCompat.startForegroundService(context, intent)
        _state.update { it.copy(monitoringOn = true) }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, SensorService::class.java))
        _state.update { it.copy(monitoringOn = false) }
    }

    /**
     * Returns the Job so a caller can join it and know the device was cleared after the service
     * stopped.
     */
    fun disconnect(context: Context): Job = viewModelScope.launch {
        context.stopService(Intent(context, SensorService::class.java))
        _state.update { it.copy(monitoringOn = false) }
        tokenStore.clearDevice()
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { MonitoringViewModel(container.sensorProbe, container.tokenStore) }
        }
    }
}
