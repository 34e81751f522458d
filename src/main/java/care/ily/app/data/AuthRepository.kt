/*
 * Exchanges guardian credentials (registration details, email and password, or a Google ID token)
 * with the API for an access and refresh token pair, which is saved through TokenStore. The logout
 * methods read the stored refresh token, ask the server to revoke it, then clear local state.
 */
package care.ily.app.data

import care.ily.app.data.local.TokenStore
import care.ily.app.data.remote.IlyApi
import care.ily.app.data.remote.dto.GoogleLoginRequest
import care.ily.app.data.remote.dto.LoginRequest
import care.ily.app.data.remote.dto.RefreshRequest
import care.ily.app.data.remote.dto.RegisterRequest
import kotlinx.coroutines.flow.first

class AuthRepository(
    private val api: IlyApi,
    private val store: TokenStore,
) {
    suspend fun register(email: String, password: String, displayName: String) {
        val tokens = api.register(RegisterRequest(email, password, displayName))
        store.saveGuardian(tokens.accessToken, tokens.refreshToken)
    }

    suspend fun login(email: String, password: String) {
        val tokens = api.login(LoginRequest(email, password))
        store.saveGuardian(tokens.accessToken, tokens.refreshToken)
    }

    suspend fun loginGoogle(idToken: String) {
        val tokens = api.loginGoogle(GoogleLoginRequest(idToken))
        store.saveGuardian(tokens.accessToken, tokens.refreshToken)
    }

    suspend fun logoutGuardian() {
        // Server-side logout is best effort; local tokens are cleared regardless.
        runCatching {
            // first() reads the stored value once instead of collecting the flow; when no refresh
            // token is stored, the server call is skipped.
            val refresh = store.guardianRefresh.first()
            if (refresh != null) {
                api.logout(RefreshRequest(refresh))
            }
        }
        store.clearGuardian()
    }

    suspend fun logoutAll() {
        // Any failure from reading the store or the API call is swallowed here, so a server or
        // network error does not stop the local clear below.
        runCatching {
            val refresh = store.guardianRefresh.first()
            if (refresh != null) {
                api.logout(RefreshRequest(refresh))
            }
        }
        store.clear()
    }

    /**
     * Delegates to logoutAll, so it ends with store.clear() rather than clearGuardian().
     */
    suspend fun logout() {
        logoutAll()
    }
}
