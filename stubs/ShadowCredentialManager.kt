// Stand-in for the system credential service (Sign in with Google), for running and testing under
// Robolectric: answers the app's GetGoogleIdOption with a Google ID token credential for the
// stand-in account (system property ily.google.account, or `account` set by a test), else "no credential".
package care.ily.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(android.credentials.CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    /**
     * Unlike the platform service, which shows the system account sheet and honours
     * cancellationSignal, this stub shows nothing and ignores context and cancellationSignal.
     */
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        val email = account
        executor.execute {
            if (email == null || request.credentialOptions.none { it.type == type }) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account"))
            } else {
                val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email)).build()
                callback.onResult(GetCredentialResponse(Credential(type, credential.data)))
            }
        }
    }

    companion object {
        @JvmStatic
        var account: String? = System.getProperty("ily.google.account")

        @Resetter
        @JvmStatic
        fun reset() {
            account = System.getProperty("ily.google.account")
        }

        /** A JWT-shaped ID token whose payload names the account; the backend stand-in reads it. */
        private fun idToken(email: String): String {
            fun part(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // Real Google ID tokens are JWTs signed by Google; this one is unsigned.
            return part("""{"alg":"none"}""") + "." + part("""{"email":"$email","sub":"$email"}""") + ".stub"
        }
    }
}
