/*
 * Shared helpers for the Robolectric tests. AppTest starts the backend once per test class and
 * empties the DataStore token store after each test. addSensor and sendReading give the phone a
 * sensor and push readings through Robolectric's sensor manager. waitUntil and waitForText poll in
 * real time while running the main looper, because results arrive from network threads.
 */
package care.ily.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import care.ily.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * The application of the running test; Robolectric creates a new one for each test.
 */
val app: IlyApplication get() = ApplicationProvider.getApplicationContext()

private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

/**
 * Robolectric tests of the app, against the backend stand-in. The DataStore outlives each test's
 * application, so it is wiped after every test.
 */
abstract class AppTest {
    @After fun wipeStore() = runBlocking { app.container.tokenStore.clear(); Unit }

    companion object {
        @BeforeClass @JvmStatic fun startBackend() { StandIn.start() }
    }
}

/** Gives the phone a stand-in sensor of [type], named like a real one. */
fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also {
    shadowOf(it).setName("Sensor $type")
    ReflectionHelpers.setField(it, "mVendor", "Stand-in")
    shadowOf(sensorManager).addSensor(it)
}

/** Delivers one reading of [sensor] to the registered listeners. */
fun sendReading(sensor: Sensor, vararg values: Float, nanos: Long = 0L) {
    // Delivered synchronously to listeners registered with the shadow sensor manager; the
    // timestamp defaults to 0 ns.
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(nanos).build(),
    )
}

/** Waits in real time, running what other threads posted to the main looper, until [condition] holds. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the callbacks that network threads posted to the main looper, so their effects
        // become visible before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Once the time is up, check throws IllegalStateException("timed out"); otherwise the loop
        // sleeps 50 ms and tries again.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** Waits (real time: the network runs on its own threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
