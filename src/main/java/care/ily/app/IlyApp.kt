/*
 * Wraps AppRoot, and with it every screen below, inside IlyCareTheme; nothing else happens here.
 */
package care.ily.app

import androidx.compose.runtime.Composable
import care.ily.app.ui.AppRoot
import care.ily.app.ui.theme.IlyCareTheme

/** Корневой composable приложения: тема вокруг навигации. */
@Composable
fun IlyApp() {
    IlyCareTheme { AppRoot() }
}
