package care.ily.app.ui.sensors

import androidx.compose.ui.graphics.vector.ImageVector

/** Русское имя, единица и иконка для каждого типа датчика. */
internal data class SensorDisplay(
    val typeName: String,
    val unit: String,
    val icon: ImageVector,
    /** Фактически использует ли приложение этот датчик. */
    val usedByApp: Boolean,
)
