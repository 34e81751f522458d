/*
 * Robolectric UI tests that drive MainActivity's guardian screens through Compose against the
 * backend that StandIn runs in-process: registration, password and Google sign-in, the two kinds
 * of logout, adding, renaming and deleting devices, the device detail screen, and alerts. Each
 * test acts on the screen, then checks two sides. One is the backend's own state through store.
 * The other is the tokens the app kept in its token store. The network runs on its own threads, so
 * every check of a result waits in real time through waitForText or waitUntil rather than reading
 * the screen once. Tests that need a signed-in guardian skip the login screen: signIn registers on
 * the store and writes the tokens straight into the token store. AppTest wipes those tokens after
 * every test.
 */
package care.ily.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import care.ily.app.data.remote.dto.ActivityBucketDto
import care.ily.app.data.remote.dto.AlertDto
import care.ily.app.data.remote.dto.EventDto
import care.ily.stubs.ShadowCredentialManager
import care.ily.stubs.StandIn
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardianTest : AppTest() {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so StandIn.start() is called on each use rather than once when the test instance
     * is built.
     */
    private val store get() = StandIn.start().store
    /**
     * Also a getter: app.container is read on each use, so the token store belongs to the
     * application of the running test.
     */
    private val tokens get() = app.container.tokenStore

    @Test
    fun registers() {
        // Searches the unmerged semantics tree, so the description is found even on an inner node
        // of the tab.
        compose.onNodeWithContentDescription("Я опекун", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        compose.onNodeWithText("Имя").performTextInput("Анна")
        compose.onNodeWithText("Email").performTextInput(email())
        compose.onNodeWithText("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        // The dashboard's "Добавить устройство" button appears only once a guardian is signed in;
        // after that, registration must also have left an access token in the token store.
        compose.waitForText("Добавить устройство")
        assertNotNull(access())
    }

    @Test
    fun logsInAndShowsWrongPassword() {
        val email = email()
        store.register(email, "secret1", "Ира")
        tab("Я опекун")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput("wrong")
        compose.onNodeWithText("Войти").performClick()
        // The password is wrong, so the backend's login answers 401, and the app's error text is
        // expected to carry that code.
        compose.waitForText("401", substring = true)
        // The close button is scrolled into view first, because performClick works only on a node
        // that is displayed.
        compose.onNodeWithText("Закрыть").performScrollTo().performClick()
        compose.onNodeWithText("401", substring = true).assertDoesNotExist()
        // performTextReplacement replaces the wrong password; performTextInput would append to it.
        compose.onNodeWithText("Пароль").performTextReplacement("secret1")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Добавить устройство")
        // The saved access token must resolve, on the backend, to the guardian registered under
        // this email.
        assertEquals(store.guardians[email]!!.id, store.guardianOf(access()))
    }

    @Test
    fun logsInWithGoogle() {
        val email = email()
        try {
            // With no account, ShadowCredentialManager answers "no credential", and the app is
            // expected to show its no-Google-account message.
            ShadowCredentialManager.account = null
            tab("Я опекун")
            compose.onNodeWithText("Войти через Google").performClick()
            compose.waitForText("нет доступного Google-аккаунта", substring = true)
            // Setting an account and tapping again must now sign in, creating or finding the
            // guardian for that email on the backend.
            ShadowCredentialManager.account = email
            compose.onNodeWithText("Войти через Google").performClick()
            compose.waitForText("Добавить устройство")
            assertEquals(store.guardians[email]!!.id, store.guardianOf(access()))
        } finally {
            // Restores the account from the system property, so later tests do not inherit the one
            // set here.
            ShadowCredentialManager.reset()
        }
    }

    @Test
    fun logsOutGuardianOnlyThenEverything() {
        signIn()
        val access = access()!!
        // Device credentials are saved next to the guardian tokens, so the test can tell the two
        // logouts apart by what survives.
        runBlocking { tokens.saveDevice("dev-1", "jwt", "mqtt-user", "mqtt-pass") }
        tab("Ещё")
        compose.onNodeWithText("Выйти из аккаунта опекуна").performClick()
        // Logout finishes asynchronously, so the test waits for the access token to disappear.
        waitUntil { access() == null }
        // The old access token must also have been revoked on the backend, not only dropped by the
        // app.
        assertNull(store.guardianOf(access))
        // A guardian-only logout keeps the device identity.
        assertEquals("dev-1", runBlocking { tokens.deviceId.first() })
        tab("Я опекун")
        // After that logout, the guardian tab must show the login screen again.
        compose.waitForText("Вход для опекуна")
        signIn()
        tab("Ещё")
        compose.onNodeWithText("Выйти и стереть все данные").performClick()
        waitUntil { access() == null }
        // The full wipe clears the device identity as well.
        assertNull(runBlocking { tokens.deviceId.first() })
    }

    @Test
    fun addsRenamesAndDeletesDevice() {
        val gid = signIn()
        openDashboard()
        compose.onNodeWithText("Добавить устройство").performClick()
        inDialog("Название устройства").performTextInput("Бабушка")
        inDialog("Добавить").performClick()
        // The device is created by an asynchronous POST, so the test waits until the store holds
        // it; single() then requires exactly one device.
        waitUntil { store.devicesOf(gid).isNotEmpty() }
        val device = store.devicesOf(gid).single()
        // The backend issues the pairing token, and the dialog must show it both as a code and
        // inside the pairing link.
        compose.waitForText("Код: ${device.pairingToken}")
        inDialog("https://pairing.example/pair?t=${device.pairingToken}").assertExists()
        inDialog("Готово").performClick()
        compose.waitForText("Бабушка")
        compose.onNodeWithContentDescription("Меню устройства").performClick()
        compose.onNodeWithText("Переименовать").performClick()
        renameInDialog("Дедушка")
        // device is the store's own object, and the rename is written onto it, so the new name can
        // be read from it directly.
        assertEquals("Дедушка", device.name)
        compose.onNodeWithContentDescription("Меню устройства").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The "Удалить" menu item was tapped on the line above; this one taps the confirmation
        // button with the same label, told apart because it sits inside the dialog.
        inDialog("Удалить").performClick()
        compose.waitForText("Устройств пока нет.")
        assertEquals(emptyList<Any>(), store.devicesOf(gid))
    }

    @Test
    fun showsDeviceDetailAndEditsIt() {
        val gid = signIn()
        // The device and its data are put straight into the store, so the detail screen has an
        // hour-old bucket and event to show.
        val device = store.createDevice(gid, "Мама", "Pixel 7")
        val hourAgo = Instant.now().minusSeconds(3600).toString()
        device.buckets += ActivityBucketDto(device.id, hourAgo, 10, "walk", activityLevel = "active")
        device.events += EventDto(device.id, hourAgo, "screen_on")
        openDashboard()
        compose.waitForText("Мама")
        compose.onNodeWithText("Мама").performClick()
        compose.waitForText("Pixel 7")
        // The event type and both ends of the −24ч…сейчас axis must be shown; the hour-old bucket
        // falls inside that range.
        listOf("screen_on", "−24ч", "сейчас").forEach { compose.onNodeWithText(it).assertExists() }
        // The bucket's activity level "active" is expected to appear as text containing "активен".
        compose.onNodeWithText("активен", substring = true).assertExists()
        // Saving sends the whole rules object; the backend replaces device.rules with it, which is
        // why the new threshold can be read from device.
        compose.onNodeWithText("Порог бездействия, мин").performScrollTo().performTextReplacement("90")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.waitForText("Сохранено")
        assertEquals(90, device.rules.idleThresholdMinutes)
        compose.onNodeWithContentDescription("Переименовать").performClick()
        renameInDialog("Мамочка")
        assertEquals("Мамочка", device.name)
        // Deleting from the detail screen must return to the dashboard and remove the device from
        // the store.
        compose.onNodeWithContentDescription("Удалить").performClick()
        inDialog("Удалить").performClick()
        compose.waitForText("Добавить устройство")
        assertNull(store.devices[device.id])
    }

    @Test
    fun acksAlertAndShowsLiveOne() {
        // A socket the backend refuses (a stale token) must not keep the screen's connect() from opening a new one.
        runBlocking { tokens.saveGuardian("stale", "stale") }
        // The stale token is unknown to the backend, so the socket upgrade is refused with 401
        // before signIn writes valid tokens.
        app.container.webSocket.connect()
        val gid = signIn()
        val device = store.createDevice(gid, "Папа", null)
        // An open critical alert is placed in the store before the dashboard loads, so it is
        // listed.
        val open = alert(device.id, "critical").also { store.alerts += it }
        openDashboard()
        compose.onNodeWithContentDescription("Оповещения").performClick()
        compose.waitForText("Подтвердить")
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitForText("Подтверждено")
        // Acknowledging must set the alert's state in the store to "ack".
        assertEquals("ack", store.alerts.single { it.id == open.id }.state)
        val live = alert(device.id, "warning").also { store.alerts += it }
        // store.onAlert pushes the alert as a frame to every socket open for this guardian, so
        // "Внимание" shows only if the screen's own socket connected after the stale one failed.
        store.onAlert(gid, live)
        compose.waitForText("Внимание")
    }

    /**
     * A random address on every call, so a registration never hits an email that is already taken.
     */
    private fun email() = "g-${UUID.randomUUID()}@example.org"

    /**
     * The current guardian access token, or null when no guardian is signed in.
     */
    private fun access() = runBlocking { tokens.guardianAccess.first() }

    /** A fresh guardian, registered on the backend and signed in in the app; returns its id. */
    private fun signIn(): String {
        // The email is fresh, so register is expected to return a token pair.
        val pair = store.register(email(), "secret1", "Опекун")!!
        runBlocking { tokens.saveGuardian(pair.accessToken, pair.refreshToken) }
        return store.guardianOf(pair.accessToken)!!
    }

    /**
     * Each alert gets a random id and starts in state "open", timestamped now.
     */
    private fun alert(deviceId: String, severity: String) =
        AlertDto(UUID.randomUUID().toString(), deviceId, severity, "open", createdAt = Instant.now().toString())

    private fun tab(label: String) = compose.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

    private fun openDashboard() {
        tab("Я опекун")
        compose.waitForText("Добавить устройство")
    }

    private fun renameInDialog(name: String) {
        inDialog("Название устройства").performTextReplacement(name)
        inDialog("Сохранить").performClick()
        compose.waitForText(name)
    }

    /**
     * Matches only nodes that have a dialog among their ancestors, which keeps a dialog's button
     * apart from screen text with the same label.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
}
