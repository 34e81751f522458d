package care.ily.app

import android.content.Intent
import android.hardware.Sensor
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import care.ily.app.util.PendingPairing
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest : AppTest() {
    @get:Rule val compose = createEmptyComposeRule()

    // A phone tall enough for Home's buttons to lie inside the screen.
    @Test @Config(qualifiers = "h640dp")
    fun opensHomeWithFourTabsAndLiveSensorHud() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        addSensor(Sensor.TYPE_GYROSCOPE)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        listOf("Главная", "Я опекун", "За мной", "Ещё").forEach { compose.onNodeWithContentDescription(it, useUnmergedTree = true).assertExists() }
        sendReading(accel, 3f, 4f, 12f)
        compose.mainClock.advanceTimeBy(200)
        compose.onNodeWithText(" 13.0").assertExists()
        // Home's own button, not the tab of the same name, then back by the Home tab.
        compose.onNode(hasText("За мной") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.onNodeWithText("Привязка телефона").assertExists()
        compose.onNodeWithContentDescription("Главная", useUnmergedTree = true).performClick()
        compose.onNodeWithText("ily.care").assertExists()
        compose.onNodeWithText("Привязка телефона").assertDoesNotExist()
    }

    private fun link(host: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://$host/pair?t=$TOKEN"))

    @Test
    fun pairingLinkAtLaunchOpensEnrollWithTheToken() {
        ActivityScenario.launch<MainActivity>(link("home.pairing.example"))
        compose.onNodeWithText("Привязка телефона").assertExists()
        compose.onNodeWithText(TOKEN).assertExists()
    }

    @Test
    fun pairingLinkWhileOpenWaitsForTheDependentTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.newIntent(link("elsewhere.example"))
        assertNull(PendingPairing.token)
        activity.newIntent(link("home.pairing.example"))
        compose.onNodeWithContentDescription("За мной", useUnmergedTree = true).performClick()
        compose.onNodeWithText(TOKEN).assertExists()
    }

    private companion object {
        const val TOKEN = "0123456789abcdef0123456789abcdef"
    }
}
