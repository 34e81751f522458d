/*
 * Runs the Credential Manager sign-in to get a Google ID token and returns failures as Result
 * values instead of throwing them. signIn builds a Google ID option bound to the server client id
 * and asks the manager for a credential. A Google ID token credential becomes Token. Cancellation,
 * missing credentials, other credential errors and other exceptions become Cancelled or Error.
 */
package care.ily.app.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import care.ily.app.config.ApiConfig
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

// Вход через Sign in with Google (Credential Manager). Возвращает ID-токен.
object GoogleSignIn {
    // Web client id — «audience» ID-токена.
    private const val WEB_CLIENT_ID = ApiConfig.GOOGLE_WEB_CLIENT_ID

    /**
     * Callers get one of three outcomes: Token holds the raw ID token string, Error a readable
     * message, and Cancelled means the user dismissed the picker.
     */
    sealed interface Result {
        data class Token(val idToken: String) : Result
        data class Error(val message: String) : Result
        data object Cancelled : Result
    }

    suspend fun signIn(context: Context): Result {
        val manager = CredentialManager.create(context)
        // With auto-select off, the account chooser appears even when only one account fits.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false) // показать все аккаунты, не только «уже авторизованные»
            .setServerClientId(WEB_CLIENT_ID)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest(listOf(option))
        return try {
            // Suspends while the system account picker is on screen.
            val response = manager.getCredential(context, request)
            val credential = response.credential
            // A credential of any other type is reported as an Error and is not parsed.
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                Result.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
            } else {
                Result.Error("неожиданный тип аккаунта")
            }
        } catch (e: GetCredentialCancellationException) {
            Result.Cancelled
        } catch (e: NoCredentialException) {
            Result.Error("нет доступного Google-аккаунта, либо приложение не авторизовано в Google Cloud — создай Android Client ID (package care.ily.app + SHA-1 release)")
        } catch (e: GetCredentialException) {
            // simpleName is null for anonymous classes, so a fixed label takes its place.
            Result.Error("${e::class.simpleName ?: "GetCredential"}: ${e.message}")
        } catch (e: Exception) {
            // Прочие сбои возвращаем как ошибку.
            Result.Error("${e::class.simpleName ?: "error"}: ${e.message}")
        }
    }
}
