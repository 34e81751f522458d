/*
 * Models an event as a device id, a timestamp kept as unparsed text, a type and a payload.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Payload values stay raw JsonElement trees of any JSON shape; a missing payload is empty.
 */
@Serializable
data class EventDto(
    @SerialName("device_id") val deviceId: String,
    val ts: String,
    val type: String,
    val payload: Map<String, JsonElement> = emptyMap(),
)
