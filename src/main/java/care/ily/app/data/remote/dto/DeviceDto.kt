/*
 * Holds one device record that kotlinx.serialization maps to and from JSON.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys that are missing fall back to the defaults below, and last_seen_at is read as
 * lastSeenAt.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val name: String,
    val model: String? = null,
    val status: String = "active",
    val online: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null
)
