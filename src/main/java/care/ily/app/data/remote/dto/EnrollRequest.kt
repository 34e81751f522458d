/*
 * Carries a pairing token, a device name, and an optional model and fcm_token, serialized as JSON.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only pairingToken and deviceName must be given, and three fields use snake_case keys.
 */
@Serializable
data class EnrollRequest(
    @SerialName("pairing_token") val pairingToken: String,
    @SerialName("device_name") val deviceName: String,
    val model: String? = null,
    @SerialName("fcm_token") val fcmToken: String? = null
)
