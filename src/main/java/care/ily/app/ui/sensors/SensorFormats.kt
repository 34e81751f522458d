/*
 * Maps Android sensor type constants to Russian labels, units and icons, and turns a raw value
 * array into formatted Metric rows. sensorDisplay and metricsFor are separate lookups keyed by the
 * same type int. Every number is formatted with Locale.US, so decimals always use a dot. Missing
 * array slots read as 0 rather than throwing.
 */
package care.ily.app.ui.sensors

import android.hardware.Sensor
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Rotate90DegreesCcw
import androidx.compose.material.icons.outlined.Scale
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material.icons.outlined.WaterDrop
import java.util.Locale
import kotlin.math.sqrt

/** Типы датчиков, для чтения которых не нужны разрешения. */
val NO_PERMISSION_TYPES: Set<Int> = setOf(
    Sensor.TYPE_ACCELEROMETER,
    Sensor.TYPE_GYROSCOPE,
    Sensor.TYPE_MAGNETIC_FIELD,
    Sensor.TYPE_ORIENTATION,
    Sensor.TYPE_GRAVITY,
    Sensor.TYPE_LINEAR_ACCELERATION,
    Sensor.TYPE_ROTATION_VECTOR,
    Sensor.TYPE_GAME_ROTATION_VECTOR,
    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,
    Sensor.TYPE_LIGHT,
    Sensor.TYPE_PROXIMITY,
    Sensor.TYPE_PRESSURE,
    Sensor.TYPE_AMBIENT_TEMPERATURE,
    Sensor.TYPE_RELATIVE_HUMIDITY,
)

/**
 * По типу датчика выбирает русскую подпись, единицу измерения и иконку.
 */
internal fun sensorDisplay(type: Int): SensorDisplay = when (type) {
    // In this table, usedByApp is true for the accelerometer only.
    Sensor.TYPE_ACCELEROMETER -> SensorDisplay("Акселерометр", "м/с²", Icons.Outlined.Speed, usedByApp = true)
    Sensor.TYPE_MAGNETIC_FIELD -> SensorDisplay("Магнитометр", "мкТл", Icons.Outlined.Explore, usedByApp = false)
    Sensor.TYPE_ORIENTATION -> SensorDisplay("Ориентация", "°", Icons.Outlined.Explore, usedByApp = false)
    Sensor.TYPE_GYROSCOPE -> SensorDisplay("Гироскоп", "рад/с", Icons.Outlined.Rotate90DegreesCcw, usedByApp = false)
    Sensor.TYPE_LIGHT -> SensorDisplay("Освещённость", "лк", Icons.Outlined.Lightbulb, usedByApp = false)
    Sensor.TYPE_PRESSURE -> SensorDisplay("Давление", "гПа", Icons.Outlined.Scale, usedByApp = false)
    Sensor.TYPE_PROXIMITY -> SensorDisplay("Приближение", "см", Icons.Outlined.Sensors, usedByApp = false)
    Sensor.TYPE_GRAVITY -> SensorDisplay("Гравитация", "м/с²", Icons.Outlined.Speed, usedByApp = false)
    Sensor.TYPE_LINEAR_ACCELERATION -> SensorDisplay("Линейное ускорение", "м/с²", Icons.Outlined.Speed, usedByApp = false)
    Sensor.TYPE_ROTATION_VECTOR -> SensorDisplay("Вектор вращения", "—", Icons.Outlined.Rotate90DegreesCcw, usedByApp = false)
    Sensor.TYPE_RELATIVE_HUMIDITY -> SensorDisplay("Влажность", "%", Icons.Outlined.WaterDrop, usedByApp = false)
    Sensor.TYPE_AMBIENT_TEMPERATURE -> SensorDisplay("Температура", "°C", Icons.Outlined.Thermostat, usedByApp = false)
    Sensor.TYPE_GAME_ROTATION_VECTOR -> SensorDisplay("Вектор вращения (game)", "—", Icons.Outlined.Rotate90DegreesCcw, usedByApp = false)
    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> SensorDisplay("Вектор вращения (геомагн.)", "—", Icons.Outlined.Rotate90DegreesCcw, usedByApp = false)
    else -> SensorDisplay("Тип $type", "", Icons.Outlined.Sensors, usedByApp = false)
}

/**
 * The format forces a sign and pads to width 6, so 9.81 becomes " +9.81" and -0.5 becomes "
 * -0.50".
 */
private fun metricsForAxis(axis: String, value: Float): Metric =
    Metric(axis, "%+6.2f".format(Locale.US, value))

/**
 * The axis label is empty, so the row shows only the number.
 */
private fun metricsForScalar(value: Float): Metric =
    Metric("", "%.2f".format(Locale.US, value))

/**
 * An index outside the array yields 0f, so a one-element array still gives three axes.
 */
private fun FloatArray.value(i: Int): Float = if (i in indices) this[i] else 0f

/**
 * Возвращает список «ось → человекочитаемое значение»; трёхосевые датчики
 * по умолчанию дополнительно выводят модуль вектора.
 */
fun metricsFor(type: Int, values: FloatArray, maxRange: Float): List<Metric> = when (type) {
    // The three angles are shown to one decimal place, padded to width 6.
    Sensor.TYPE_ORIENTATION -> listOf(
        Metric("азимут", "%6.1f".format(Locale.US, values.value(0))),
        Metric("наклон", "%6.1f".format(Locale.US, values.value(1))),
        Metric("крен", "%6.1f".format(Locale.US, values.value(2))),
    )
    // Light is rounded to whole lux, so 123.6 shows as "124".
    Sensor.TYPE_LIGHT -> listOf(Metric("", "%.0f".format(Locale.US, values.value(0))))
    Sensor.TYPE_PRESSURE -> listOf(metricsForScalar(values.value(0)))
    Sensor.TYPE_RELATIVE_HUMIDITY -> listOf(metricsForScalar(values.value(0)))
    Sensor.TYPE_AMBIENT_TEMPERATURE -> listOf(Metric("", "%.1f".format(Locale.US, values.value(0))))

    // Only the first three elements are shown, any later ones are ignored, and no magnitude row is
    // added.
    Sensor.TYPE_ROTATION_VECTOR,
    Sensor.TYPE_GAME_ROTATION_VECTOR,
    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> listOf(
        metricsForAxis("X", values.value(0)),
        metricsForAxis("Y", values.value(1)),
        metricsForAxis("Z", values.value(2)),
    )

    Sensor.TYPE_PROXIMITY -> {
        val d = values.value(0)
        // A reading at or above a positive maxRange is shown as "далеко". With maxRange 0 or
        // below, this check is skipped.
        val looksUnknown = maxRange > 0f && d >= maxRange
        // With maxRange 5, a reading of 5 gives "далеко", 0.5 gives "близко" and 3.0 gives "3.0".
        listOf(Metric("", if (looksUnknown) "далеко" else if (d < 1f) "близко" else "%.1f".format(Locale.US, d)))
    }
    else -> {
        val x = values.value(0)
        val y = values.value(1)
        val z = values.value(2)
        // This is the Euclidean length, so (3, 4, 0) is shown as " 5.00" in the "|·|" row.
        val mag = sqrt(x * x + y * y + z * z)
        listOf(metricsForAxis("X", x), metricsForAxis("Y", y), metricsForAxis("Z", z), Metric("|·|", "%5.2f".format(Locale.US, mag)))
    }
}
