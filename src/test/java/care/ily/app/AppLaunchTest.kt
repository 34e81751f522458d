package care.ily.app

import android.hardware.Sensor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun opensHomeWithFourTabsAndLiveSensorHud() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        addSensor(Sensor.TYPE_GYROSCOPE)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        listOf("Главная", "Я опекун", "За мной", "Ещё").forEach { compose.onNodeWithContentDescription(it, useUnmergedTree = true).assertExists() }
        sendReading(accel, 3f, 4f, 12f)
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithText(" 13.0").assertExists()
    }
}
