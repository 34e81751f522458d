/*
 * Holds the decoded reply to device creation, with the device id, pairing token and MQTT username.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payloads may omit qr and pair_url, which then decode as null.
 */
@Serializable
data class CreateDeviceResponse(
    @SerialName("device_id")       val deviceId: String,
    @SerialName("pairing_token")   val pairingToken: String,
    @SerialName("mqtt_username")   val mqttUsername: String,
    val qr: String? = null,
    @SerialName("pair_url")        val pairUrl: String? = null,
)
