package care.ily.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * LANES builds these positionally, so reordering fields silently changes the lanes.
 */
internal data class Lane(
    val color: Color,
    val a: Float,    // alpha multiplier
    val yf: Float,   // vertical center, fraction of height
    val ampf: Float, // amplitude, unitless factor (scaled below)
    val w: Float,    // stroke width
    val freq: Float, // animation speed
    val spf: Float,  // spatial frequency, phase step per sample point
)
