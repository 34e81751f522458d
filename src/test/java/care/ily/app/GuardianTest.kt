package care.ily.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import care.ily.stubs.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardianTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun registers() {
        compose.onNodeWithContentDescription("Я опекун", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        compose.onNodeWithText("Имя").performTextInput("Анна")
        compose.onNodeWithText("Email").performTextInput("anna@example.org")
        compose.onNodeWithText("Пароль").performTextInput("secret1")
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.waitForText("Добавить устройство")
        assertNotNull(runBlocking { app.container.tokenStore.guardianAccess.first() })
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() { StandIn.start() }
    }
}
