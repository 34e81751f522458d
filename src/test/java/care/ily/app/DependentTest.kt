package care.ily.app

import android.content.Intent
import android.hardware.Sensor
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import care.ily.app.sensor.BootReceiver
import care.ily.app.sensor.SensorService
import care.ily.stubs.Device
import care.ily.stubs.StandIn
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DependentTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()
    private val store get() = app.container.tokenStore

    private fun newDevice(): Device {
        val g = StandIn.start().store.run { guardianOf(register("${UUID.randomUUID()}@example.org", "secret1", "Анна")!!.accessToken)!! }
        return StandIn.start().store.createDevice(g, "Новое устройство", null)
    }

    private fun enrolledDevice() = newDevice().also { runBlocking { app.container.enrollRepository.enroll(it.pairingToken!!, "Телефон") } }

    private fun openDependentTab() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("За мной", useUnmergedTree = true).performClick()
    }

    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun enrollsWithPairingLinkAndRejectsUnknownToken() {
        val d = newDevice()
        openDependentTab()
        compose.onNodeWithText("Код или ссылка привязки").performTextInput("0123456789abcdef0123456789abcdef")
        compose.onNodeWithText("Название устройства").performTextInput("Телефон бабушки")
        compose.onNodeWithText("Привязать").performClick()
        compose.waitForText("HTTP 404", substring = true)
        assertNull(runBlocking { store.deviceId.first() })

        compose.onNodeWithText("Код или ссылка привязки").performTextClearance()
        compose.onNodeWithText("Код или ссылка привязки").performTextInput("https://pairing.example/pair?t=${d.pairingToken}")
        compose.onNodeWithText("Привязать").performClick()
        compose.waitForText("Мониторинг")
        assertEquals(d.id, runBlocking { store.deviceId.first() })
        assertNotNull(runBlocking { store.deviceJwt.first() })
        assertEquals(d.mqttUsername, runBlocking { store.mqttUser.first() })
        assertEquals(d.mqttPassword, runBlocking { store.mqttPass.first() })
        assertTrue(d.enrolled)
        assertEquals("Телефон бабушки", d.name)
    }

    @Test
    fun monitoringScreenShowsSensorStartsStopsAndDisconnects() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        enrolledDevice()
        openDependentTab()
        compose.waitForText("Мониторинг")
        compose.onNodeWithText("Sensor 1 · Stand-in").assertExists()
        compose.onNodeWithText("Акселерометр: Sensor 1").assertExists()
        sendReading(accel, 3f, 4f, 12f)
        compose.onNodeWithText("Движение: 0.00 м/с²").assertExists()
        shadowOf(app).clearStartedServices()

        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Мониторинг включён").assertExists()
        val intent = shadowOf(app).nextStartedService
        assertEquals(SensorService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(SensorService::class.java, intent).create().startCommand(0, 1)
        waitUntil { sendReading(accel, 3f, 4f, 12f); app.container.sensorProbe.liveMagnitude.value > 0f }
        compose.waitForText("Движение: 3.19 м/с²")

        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Мониторинг выключен").assertExists()
        assertEquals(SensorService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        service.destroy()

        compose.onNodeWithText("Отвязать телефон").performClick()
        compose.waitForText("Привязка телефона")
        assertNull(runBlocking { store.deviceId.first() })
    }

    @Test
    fun serviceReportsOnlineFallAndBucket() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        val d = enrolledDevice()
        val service = Robolectric.buildService(SensorService::class.java).create().startCommand(0, 1)
        waitUntil { d.online }
        waitUntil { sendReading(accel, 0f, 0f, 11f); app.container.sensorProbe.liveMagnitude.value > 0f }
        var t = 1_000_000_000L
        fun sample(z: Float) = sendReading(accel, 0f, 0f, z, nanos = t).also { t += 20_000_000L }
        fun fall() {
            sample(2f)
            sample(25f)
            repeat(55) { sample(9.8f + (it % 2) * 0.05f) }
        }
        // A fall emitted before the service's event collector subscribes is dropped, so retry.
        waitUntil { d.events.any { it.type == "fall_suspect" } || fall().let { Thread.sleep(500); false } }
        assertTrue(StandIn.start().store.alerts.any { it.deviceId == d.id && it.severity == "critical" && it.state == "open" && it.payload["mag_peak"] == "25.0" })
        waitUntil(20_000) { d.buckets.any { it.magPeak == 25.0 && it.magMin == 2.0 && it.screenState == "on_unlocked" } }
        service.destroy()
        waitUntil { !d.online }
    }

    @Test
    fun bootAndLaunchStartMonitoringOnlyWhenEnrolled() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(startedService())
        runBlocking { store.saveDevice("dev-boot", "jwt", "user", "pass") }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(SensorService::class.java.name, startedService())
        ActivityScenario.launch(MainActivity::class.java)
        waitUntil { startedService() == SensorService::class.java.name }
    }
}
