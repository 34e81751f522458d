/*
 * Body of POST auth/google; kotlinx.serialization writes the field under the JSON key id_token.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginRequest(
    @SerialName("id_token") val idToken: String,
)
