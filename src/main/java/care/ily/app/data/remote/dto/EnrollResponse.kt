/*
 * Holds a device id, a device JWT and MQTT credentials, read from snake_case JSON keys, plus
 * string settings.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON has no config key, config decodes to an empty map.
 */
@Serializable
data class EnrollResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_jwt") val deviceJwt: String,
    @SerialName("mqtt_username") val mqttUsername: String,
    @SerialName("mqtt_password") val mqttPassword: String,
    val config: Map<String, String> = emptyMap(),
)
