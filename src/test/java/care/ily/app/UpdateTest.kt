/*
 * Tests the update dialog under Ещё. The backend offers the release file in its update folder with
 * the highest version code, and each file is named <versionCode>-<versionName>.apk. Each test
 * writes such files into that folder, and @After deletes them. The tests cover a newer release
 * being downloaded and handed to the package installer, an older one leaving the app current, an
 * unreachable backend, and the hidden sensor diagnostics opened by seven taps on the version text.
 */
package care.ily.app

import android.content.Intent
import android.hardware.Sensor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import care.ily.app.update.UpdateManager
import care.ily.stubs.StandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This folder belongs to the backend started once for the class, so it is shared by every test
     * here.
     */
    private val updates = StandIn.start().updateDir

    private fun openUpdateDialog() {
        compose.onNodeWithContentDescription("Ещё", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Проверить обновления").performClick()
    }

    @After fun clearReleases() { updates.listFiles()?.forEach(File::delete) }

    @Test
    fun newerReleaseIsOfferedDownloadedAndHandedToInstaller() {
        // A 300 000-byte patterned payload, so the file handed to the installer can be compared
        // byte for byte.
        val apk = ByteArray(300_000) { it.toByte() }
        // VERSION_CODE + 1 is always newer than the installed build.
        File(updates, "${BuildConfig.VERSION_CODE + 1}-9.9.9.apk").writeBytes(apk)
        openUpdateDialog()
        compose.waitForText("Доступна новая версия: 9.9.9", substring = true)
        compose.onNodeWithText("Доступно обновление").assertExists()
        compose.onNodeWithText("Скачать").performClick()
        // The installer intent is expected only once the state reaches Installing.
        waitUntil { app.container.updateManager.state.value == UpdateManager.State.Installing }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The installer receives a content URI, and reading it back must give exactly the bytes
        // that were served.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun olderReleaseLeavesTheAppUpToDate() {
        // Version code 1; the test expects it not to be newer than the installed build.
        File(updates, "1-0.0.1.apk").writeBytes(ByteArray(10))
        openUpdateDialog()
        compose.waitForText("Установлена последняя версия.")
    }

    @Test
    fun unreachableBackendShowsTheError() {
        val backend = System.getProperty("ily.backend")
        // Port 1 on localhost is expected to refuse the connection. The property is set before the
        // dialog opens, so the check uses it.
        System.setProperty("ily.backend", "localhost:1")
        try {
            openUpdateDialog()
            waitUntil { app.container.updateManager.state.value is UpdateManager.State.Error }
        } finally {
            // Restored so the other tests reach the running backend again.
            System.setProperty("ily.backend", backend)
        }
        val error = app.container.updateManager.state.value as UpdateManager.State.Error
        // The error message is shown in the dialog as it stands.
        compose.onNodeWithText(error.message).assertExists()
    }

    @Test
    fun sevenTapsOnTheVersionOpenSensorDiagnostics() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        addSensor(Sensor.TYPE_LIGHT)
        openUpdateDialog()
        repeat(7) { compose.onNodeWithText("Текущая:", substring = true).performClick() }
        // The seven taps turn on the devSensors flag in the token store; the write is
        // asynchronous, so the test waits for it.
        waitUntil { runBlocking { app.container.tokenStore.devSensors.first() } }
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Диагностика датчиков").performClick()
        compose.onNodeWithText("Акселерометр").assertExists()
        compose.onNodeWithText("Освещённость").assertExists()
        sendReading(accel, 3f, 4f, 0f)
        // The reading (3, 4, 0) has magnitude √(9 + 16) = 5, shown to two decimals.
        compose.onNodeWithText(" 5.00 м/с²").assertExists()
    }
}
