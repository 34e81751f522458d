/*
 * Serializable body for creating a device; model defaults to null.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateDeviceRequest(
    val name: String,
    val model: String? = null,
)
