package care.ily.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

val app: IlyApplication get() = ApplicationProvider.getApplicationContext()

private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

/** Gives the phone a stand-in sensor of [type]. */
fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

/** Delivers one reading of [sensor] to the registered listeners. */
fun sendReading(sensor: Sensor, vararg values: Float, nanos: Long = 0L) {
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(nanos).build(),
    )
}

/** Waits in real time, running what other threads posted to the main looper, until [condition] holds. */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits (real time: the network runs on its own threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
