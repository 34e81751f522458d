/*
 * Carries one alert for kotlinx.serialization, mapping its snake_case keys to Kotlin properties.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent payload decodes to an empty map, and an absent resolved_at decodes to null.
 */
@Serializable
data class AlertDto(
  val id: String,
  @SerialName("device_id") val deviceId: String,
  val severity: String,
  val state: String,
  val payload: Map<String, String> = emptyMap(),
  @SerialName("created_at") val createdAt: String,
  @SerialName("resolved_at") val resolvedAt: String? = null,
)
