/*
 * Carries alert rule settings for kotlinx.serialization, mapping their snake_case keys to Kotlin
 * properties.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each absent field decodes to its default, such as 60 idle minutes and enabled set to true.
 */
@Serializable
data class AlertRuleDto(
  @SerialName("idle_threshold_minutes") val idleThresholdMinutes: Int = 60,
  @SerialName("night_start") val nightStart: String = "23:00",
  @SerialName("night_end") val nightEnd: String = "07:00",
  val enabled: Boolean = true,
)
