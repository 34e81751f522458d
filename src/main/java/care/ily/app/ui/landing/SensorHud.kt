/*
 * Renders a rounded chip with accelerometer and gyroscope values from a SensorReadout, refreshing
 * the text at a throttled rate. SensorHud always holds the newest readout through
 * rememberUpdatedState, and a coroutine copies it into the displayed state every
 * DISPLAY_THROTTLE_MS; only displayed drives what is drawn. An unavailable readout shows one
 * message. Otherwise two MetricGroup columns list per-axis values formatted by fmt, and
 * acceleration also gets its magnitude.
 */
package care.ily.app.ui.landing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import care.ily.app.sensor.SensorReadout
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.sqrt

/**
 * Показания [SensorReadout]: акселерометр и гироскоп.
 *
 * Текстовое обновление значений ограничено ~12.5 Гц: иначе глаз не успевает
 * прочитать и цифры «дребезжат».
 */
@Composable
fun SensorHud(
    readout: SensorReadout,
    modifier: Modifier = Modifier,
) {
    // Берём свежий readout раз в DISPLAY_THROTTLE_MS — так текст читается
    // спокойно.
    val current by rememberUpdatedState(readout)
    // Seeded with the first readout so the chip has content before the first tick; later readouts
    // change nothing on screen until the loop copies them.
    var displayed by remember { mutableStateOf(readout) }
    // Keyed on Unit so the loop starts once and is not restarted by each new readout; reading
    // current inside it still sees the latest value, at most about 80 ms late.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(DISPLAY_THROTTLE_MS)
            displayed = current
        }
    }

    Surface(
        modifier = modifier,
        color = ChipBg,
        shape = RoundedCornerShape(16.dp),
    ) {
        // When sensors are unavailable, the axis values are ignored and only the message is shown.
        if (!displayed.available) {
            Text(
                text = "Сенсоры недоступны",
                color = LabelColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        } else {
            // Euclidean length of the acceleration vector, e.g. (3, 4, 0) gives 5.0; it is shown
            // as an extra row after X, Y and Z.
            val accMag = sqrt(
                displayed.ax * displayed.ax +
                    displayed.ay * displayed.ay +
                    displayed.az * displayed.az,
            )
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 104 dp width matches the fixed row width inside MetricGroup, so labels and
                // values line up in both columns.
                MetricGroup(
                    title = "Ускорение",
                    unit = "м/с²",
                    color = AccelColor,
                    modifier = Modifier.width(104.dp),
                    rows = listOf(
                        "X" to displayed.ax,
                        "Y" to displayed.ay,
                        "Z" to displayed.az,
                        "|a|" to accMag,
                    ),
                )
                // The rotation column has only the three axes and no magnitude row.
                MetricGroup(
                    title = "Вращение",
                    unit = "рад/с",
                    color = GyroColor,
                    modifier = Modifier.width(104.dp),
                    rows = listOf(
                        "X" to displayed.gx,
                        "Y" to displayed.gy,
                        "Z" to displayed.gz,
                    ),
                )
            }
        }
    }
}

/**
 * Draws a header with the title and a dimmer unit, then one row per label/value pair, with the
 * label pushed left and the value right by SpaceBetween in a 104 dp row.
 */
@Composable
private fun MetricGroup(
    title: String,
    unit: String,
    color: Color,
    rows: List<Pair<String, Float>>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = title,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                color = color,
            )
            // The two leading spaces separate the unit from the title in the same row.
            Text(
                text = "  $unit",
                fontSize = 9.sp,
                color = LabelColor.copy(alpha = 0.6f),
            )
        }
        for ((label, value) in rows) {
            Row(
                modifier = Modifier.width(104.dp).padding(top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = label,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    color = LabelColor,
                )
                Text(
                    text = value.fmt(),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = ValueColor,
                )
            }
        }
    }
}

/**
 * Locale.US keeps a dot as the decimal separator on any device; width 5 pads values, e.g. 9.81
 * gives "  9.8" and -12.34 gives "-12.3", so monospace digits stay aligned.
 */
private fun Float.fmt(): String = "%5.1f".format(Locale.US, this)

/**
 * The translucent green is the chip background behind both columns.
 */
private val ChipBg = Color(0xFF22C55E).copy(alpha = 0.12f)
private val AccelColor = Color(0xFF16A34A)
private val GyroColor = Color(0xFF0D9488)
private val LabelColor = Color(0xFF1F5A4D)
private val ValueColor = Color(0xFF0F3D33)

/**
 * Минимальный интервал между обновлениями текста. ~12.5 Гц — читается
 * спокойно.
 */
private const val DISPLAY_THROTTLE_MS = 80L
