/*
 * Body of POST auth/login; both fields serialize under their own names, email and password.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
