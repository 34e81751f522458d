/*
 * Animates a wavy background by running one infinite transition and redrawing every lane in LANES
 * from its single time value each frame. For each lane, the code samples 96 points across the
 * width. The same points feed a stroke path and a fill path, and the fill path is closed down to
 * the bottom edge. It paints the fill first, then the strokes from widest to narrowest. The only
 * state the lanes share is the animated time and the fixed LANES list.
 */
package care.ily.app.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import kotlin.math.sin

/**
 * Arguments follow Lane's order: color, alpha, vertical fraction, amplitude factor, width, speed
 * and phase step. Lanes paint in list order, so later lanes cover earlier ones.
 */
private val LANES = listOf(
    Lane(Color(0xFF22C55E), 0.5f, 0.4f, 0.55f, 2.2f, 0.045f, 0.065f),
    Lane(Color(0xFF10B981), 0.24f, 0.52f, 0.7f, 1.5f, 0.03f, 0.05f),
    Lane(Color(0xFF4ADE80), 0.3f, 0.62f, 0.35f, 1.6f, 0.07f, 0.075f),
)

/**
 * Full-size animated backdrop of three stacked wave lines ("activity stream").
 *
 * Each lane is a sum of three out-of-phase sine components plus a
 * high-frequency component raised to the 5th power, so short bursts appear
 * between calmer stretches. Each line is drawn with a fading fill below it
 * and three stroke layers (two soft glows and a crisp core line).
 */
@Composable
fun ActivityGraphBackground(
    modifier: Modifier = Modifier,
    /**
     * Multiplier for every lane's amplitude, clamped to `0.3f..1.5f`.
     */
    amplitudeScale: Float = 1.0f,
) {
    val transition = rememberInfiniteTransition(label = "activity")
    // Time climbs linearly from 0 to 1500 over 100 seconds, which is 15 units per second, and then
    // restarts at 0. It is read inside the Canvas lambda, so each change redraws the background.
    val time by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1500f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = 100_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        label = "t",
    )
    Canvas(modifier.fillMaxSize()) {
        val lw = size.width
        val lh = size.height
        // baseAmp converts ampf into pixels. On a 2000px height, the first lane gets 0.55 × 2000 ×
        // 0.12 = 132px. On a 300px height it computes 19.8, which the 24px floor raises.
        val baseAmp = 0.12f

        LANES.forEach { lane ->
            val cy = lane.yf * lh
            // Amplitude scales with screen height (floored at 24px), then by
            // the clamped caller scale.
            val amp =
                max(24f, lane.ampf * lh * baseAmp) *
                    amplitudeScale.coerceIn(0.3f, 1.5f)
            // Dividing by steps - 1 places the last of the 96 points exactly at x = lw. For
            // example, lw = 950 gives stepX = 10.
            val steps = 96
            val stepX = lw / (steps - 1).toFloat()

            val strokePath = Path()
            val fillPath = Path()

            for (i in 0 until steps) {
                val x = i * stepX
                // Every point in a lane shares p, and i × spf shifts the phase along x, so the
                // wave appears to travel as time grows.
                val p = time * lane.freq
                // The fifth power keeps the sign but crushes small values: 0.5 becomes about
                // 0.031, so only values near the sine peaks show as bursts.
                val burst = sin(7.3f * p + i * lane.spf).let { it * it * it * it * it }
                // The weights add up to 1.05, so y stays within cy ± 1.05 × amp.
                val y =
                    cy +
                        (
                            0.45f * sin(p + i * lane.spf) +
                                0.22f * sin(2.7f * p + 1.3f + i * lane.spf * 0.5f) +
                                0.16f * sin(0.5f * p + 0.4f) +
                                0.22f * burst
                        ) * amp
                if (i == 0) {
                    strokePath.moveTo(x, y)
                    fillPath.moveTo(x, y)
                } else {
                    strokePath.lineTo(x, y)
                    fillPath.lineTo(x, y)
                }
            }
            // These lines drop from the last point to the bottom-right corner, then to the
            // bottom-left, so the filled area runs from the line down to the bottom edge.
            fillPath.lineTo(lw, lh)
            fillPath.lineTo(0f, lh)
            fillPath.close()

            // The gradient starts at the top of the wave band at 12% of the lane alpha and fades
            // to transparent at the bottom edge.
            drawPath(
                path = fillPath,
                brush =
                    Brush.verticalGradient(
                        colors =
                            listOf(
                                lane.color.copy(alpha = lane.a * 0.12f),
                                lane.color.copy(alpha = 0f),
                            ),
                        startY = cy - amp,
                        endY = lh,
                    ),
            )
            // This is the widest and faintest glow, drawn first so the narrower layers paint over
            // it.
            drawPath(
                path = strokePath,
                color = lane.color.copy(alpha = lane.a * 0.14f),
                style = Stroke(width = lane.w * 5f),
            )
            drawPath(
                path = strokePath,
                color = lane.color.copy(alpha = lane.a * 0.26f),
                style = Stroke(width = lane.w * 2.6f),
            )
            // The core line uses the full lane alpha, and it alone has round caps and joins.
            drawPath(
                path = strokePath,
                color = lane.color.copy(alpha = lane.a),
                style = Stroke(width = lane.w, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
