/*
 * Enrolls the device by sending the parsed pairing token, trimmed device name and
 * manufacturer-model string, then saving the returned device ID, JWT and MQTT credentials.
 */
package care.ily.app.data

import android.os.Build
import care.ily.app.data.local.TokenStore
import care.ily.app.data.remote.IlyApi
import care.ily.app.data.remote.dto.EnrollRequest
import care.ily.app.util.parsePairingToken

class EnrollRepository(
    private val api: IlyApi,
    private val store: TokenStore,
) {
    suspend fun enroll(pairingToken: String, deviceName: String) {
        val token = parsePairingToken(pairingToken)
        val response = api.enroll(
            EnrollRequest(
                token,
                deviceName.trim(),
                "${Build.MANUFACTURER} ${Build.MODEL}",
                null,
            ),
        )
        // This only runs after enroll returns, so a call that throws leaves the store unchanged.
        store.saveDevice(
            id = response.deviceId,
            jwt = response.deviceJwt,
            mqttUser = response.mqttUsername,
            mqttPass = response.mqttPassword,
        )
    }
}
