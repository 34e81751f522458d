/*
 * Chooses a Material 3 color scheme and passes it with the content to MaterialTheme. When
 * dynamicColor is set and the device runs Android 12 or later, the scheme comes from the system.
 * Otherwise one of the two fixed brand schemes is used. Dark or light follows darkTheme, which
 * defaults to the system setting.
 */
package care.ily.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Roles not listed here keep the defaults of lightColorScheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = TealPrimary,
    onPrimary = Color.White,
    primaryContainer = TealLight,
    onPrimaryContainer = TealDark,
    secondary = TealDark,
    background = SurfaceLight,
    surface = SurfaceLight,
)

/**
 * Only primary and secondary are overridden, and every other role keeps the dark defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = TealLight,
    secondary = TealPrimary,
)

/**
 * App theme. Uses Material You dynamic colors on Android 12+ when
 * [dynamicColor] is set, otherwise the fixed brand color schemes.
 */
@Composable
fun IlyCareTheme(darkTheme: Boolean = isSystemInDarkTheme(), dynamicColor: Boolean = true, content: @Composable () -> Unit) {
    // With dynamicColor true on a device below API 31, this check fails, so the fixed schemes are
    // used.
    val colorScheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The context is read only in this branch, because only the dynamic schemes need it.
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) DarkColors else LightColors
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}
