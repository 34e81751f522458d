/*
 * Draws a 24-hour activity strip from timestamped buckets. Each bucket's start time is mapped to
 * one of 144 ten-minute columns, its level string becomes an ordinal through levelOrd, and each
 * column keeps the highest ordinal it receives. A single Canvas then paints one rectangle per
 * column, grey where nothing landed, followed by axis labels and a legend. The window is fixed at
 * first composition, so it does not slide forward while the composable stays on screen.
 */
package care.ily.app.ui.guardian.detail

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import care.ily.app.data.remote.dto.ActivityBucketDto

import java.time.Duration
import java.time.Instant

/**
 * COLS must stay equal to WINDOW_HOURS × 6 for the ten-minute index math to span exactly the
 * window.
 */
private const val COLS = 144   // 24h × 6 (10-минутные бины)
private const val WINDOW_HOURS = 24L

// Цвета уровней активности, индекс = levelOrd.
private val LEVEL_COLORS: List<Color> = listOf(
    Color(0xFFEF5350),  // 0 — idle
    Color(0xFFFFA726),  // 1 — low
    Color(0xFF66BB6A),  // 2 — active
    Color(0xFF2E7D32),  // 3 — very_active
)
private val NO_DATA: Color = Color(0xFFE0E0E0)  // цвет ячеек без данных

// Карта активности за последние 24 часа. 144 ячейки = 10-минутные бины. Цвет =
// max(activity_level) в бине.
@Composable
fun ActivityHeatmap(buckets: List<ActivityBucketDto>, modifier: Modifier = Modifier) {
    // now and start are remembered without keys, so later bucket lists are still binned against
    // the original window.
    val now = remember { Instant.now() }
    val start = remember { now.minusSeconds(WINDOW_HOURS * 3600L) }
    val levels = remember(buckets, start) {
        val arr = IntArray(COLS) { -1 } // -1 = no data
        buckets.forEach { b ->
            val t = runCatching { Instant.parse(b.bucketStart) }.getOrNull() ?: return@forEach
            // Example: a bucket 95 minutes after start gives 5700 s / 600 = 9.5, which toInt
            // truncates to column 9.
            val idx = (Duration.between(start, t).seconds / (10 * 60.0)).toInt()
            if (idx !in 0 until COLS) return@forEach
            // activityLevel is preferred; activityType is consulted only when activityLevel is
            // null, and an unrecognized string yields -1.
            val lvl = levelOrd(b.activityLevel ?: b.activityType)
            // The range check drops -1, and taking the maximum means overlapping buckets in one
            // column show the most active level.
            if (lvl in LEVEL_COLORS.indices && lvl > arr[idx]) arr[idx] = lvl
        }
        arr
    }
    Column(modifier.fillMaxWidth()) {
        // Рисуем одним Canvas вместо 144 отдельных Box-ов.
        Canvas(modifier = Modifier.fillMaxWidth().height(64.dp)) {
            // Each cell gets an equal share of the width; for example, 720 px wide gives 5 px per
            // cell.
            val cellW = size.width / COLS
            val cellH = size.height
            levels.forEachIndexed { i, lvl ->
                val color = if (lvl < 0) NO_DATA else LEVEL_COLORS[lvl]
                // The rectangle starts 6% into its cell and is 88% wide, leaving a 12% gap between
                // neighbours.
                drawRect(
                    color = color,
                    topLeft = Offset(i * cellW + cellW * 0.06f, 0f),
                    size = Size(cellW * 0.88f, cellH),
                )
            }
        }
        // Подпись-оси: 24ч назад ↔ 12ч назад ↔ сейчас
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("−24ч", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text("−12ч", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text("сейчас", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Легенда
        Legend()
    }
}

@Composable
private fun Legend() {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The legend lists levels 3, 1 and 0 plus no data; level 2's colour has no entry.
        LegendDot(LEVEL_COLORS[3], "активен")
        LegendDot(LEVEL_COLORS[1], "слабо")
        LegendDot(LEVEL_COLORS[0], "покой")
        LegendDot(NO_DATA, "нет данных")
    }
}

@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Canvas is sized explicitly because it has no content to measure.
        Canvas(modifier = Modifier.size(10.dp)) { drawRect(color) }
        Text(" $label", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

// Порядковый номер уровня активности; -1 — неизвестный уровень.
private fun levelOrd(s: String?): Int = when (s) {
    "idle" -> 0
    "low" -> 1
    "active" -> 2
    "very_active" -> 3
    else -> -1
}
