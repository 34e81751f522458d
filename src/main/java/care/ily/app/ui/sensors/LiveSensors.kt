package care.ily.app.ui.sensors

import android.hardware.Sensor

/** Список датчиков устройства и их живые значения (обновляемый снимок). */
internal data class LiveSensors(
    val sensors: List<Sensor>,
    val values: Map<Sensor, FloatArray>,
)
