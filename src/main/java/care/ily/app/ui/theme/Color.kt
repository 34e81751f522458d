/*
 * Fixed brand colors as opaque ARGB values; the teal and surface colors feed the schemes in
 * Theme.kt.
 */
package care.ily.app.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette.
val TealPrimary = Color(0xFF2E7D6B)
val TealDark = Color(0xFF1F5A4D)
val TealLight = Color(0xFF5BA999)
val SurfaceLight = Color(0xFFF7F9F8)
val AlertCritical = Color(0xFFC0392B)
val AlertWarn = Color(0xFFE08E0B)
