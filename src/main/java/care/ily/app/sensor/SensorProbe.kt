/*
 * Reads the platform sensor list into SensorInfo copies with Russian type labels and holds a
 * magnitude value for observers. toInfo copies each field and looks the label up in the type map.
 * SensorProbe's two lazy properties query the SensorManager on first access and then keep the
 * result. The magnitude flow starts at 0 and changes only through emitMagnitude.
 */
package care.ily.app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private val SENSOR_TYPE_NAMES: Map<Int, String> = mapOf(
    Sensor.TYPE_ACCELEROMETER to "Акселерометр",
    Sensor.TYPE_GYROSCOPE to "Гироскоп",
    Sensor.TYPE_MAGNETIC_FIELD to "Магнитометр",
    Sensor.TYPE_LIGHT to "Освещённость",
    Sensor.TYPE_PROXIMITY to "Приближение",
    Sensor.TYPE_GRAVITY to "Гравитация",
    Sensor.TYPE_LINEAR_ACCELERATION to "Линейное ускорение",
    Sensor.TYPE_ROTATION_VECTOR to "Вектор вращения",
    Sensor.TYPE_PRESSURE to "Давление",
    Sensor.TYPE_RELATIVE_HUMIDITY to "Влажность",
    Sensor.TYPE_AMBIENT_TEMPERATURE to "Температура",
    Sensor.TYPE_GAME_ROTATION_VECTOR to "Вектор вращения (game)",
    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR to "Вектор вращения (геомагн.)",
    Sensor.TYPE_STEP_DETECTOR to "Детектор шагов",
    Sensor.TYPE_STEP_COUNTER to "Счётчик шагов",
    Sensor.TYPE_SIGNIFICANT_MOTION to "Значимое движение",
    Sensor.TYPE_HEART_RATE to "Пульс",
    Sensor.TYPE_HEART_BEAT to "Сердцебиение",
)

/**
 * A type missing from the map, say 65536, yields "Тип 65536".
 */
private fun Sensor.typeName(): String = SENSOR_TYPE_NAMES[type] ?: "Тип $type"

fun Sensor.toInfo(): SensorInfo = SensorInfo(
    name = name,
    typeInt = type,
    typeName = typeName(),
    vendor = vendor,
    version = version,
    maximumRange = maximumRange,
    resolution = resolution,
    power = power,
    minDelay = minDelay,
)

/**
 * Диагностическая обёртка над SensorManager. Экспонирует:
 * - список availableSensors (читается лениво, один раз);
 * - дефолтный акселерометр;
 * - liveMagnitude StateFlow (обновляется через emitMagnitude).
 */
class SensorProbe(context: Context) {
    private val sm: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // Computed once on first read, so sensors that appear later are not picked up by this
    // instance.
    val availableSensors: List<SensorInfo> by lazy {
        sm.getSensorList(Sensor.TYPE_ALL).map(Sensor::toInfo)
    }

    // Null when the device reports no default accelerometer.
    val accelerometer: SensorInfo? by lazy {
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.toInfo()
    }

    // The mutable flow stays private so only emitMagnitude writes it, and StateFlow skips a value
    // equal to the current one.
    private val _liveMagnitude = MutableStateFlow(0f)
    val liveMagnitude: StateFlow<Float> = _liveMagnitude.asStateFlow()

    fun emitMagnitude(value: Float) {
        _liveMagnitude.value = value
    }
}
