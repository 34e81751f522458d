/*
 * Gives composables the app-wide AppContainer by reading it from the Application behind the
 * current Compose context.
 */
package care.ily.app.ui

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import care.ily.app.container
import care.ily.app.di.AppContainer

/** Provides the Application-scoped [AppContainer] to composables. */
@Composable
fun rememberContainer(): AppContainer {
    val app = LocalContext.current.applicationContext as Application
    return app.container
}
