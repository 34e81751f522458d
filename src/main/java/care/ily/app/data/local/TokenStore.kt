/*
 * Keeps guardian tokens, device credentials and a dev-sensors flag in the Preferences DataStore
 * reached through context.ilyDataStore. Each reader is a Flow mapped from the store's data, so it
 * re-emits whenever any stored key changes. The writers are suspend edits that update their keys
 * as one transaction, and each returns the resulting Preferences. Guardian and device keys are
 * saved and cleared as separate groups, and the role flows judge presence from guardianAccess and
 * deviceId alone.
 */
package care.ily.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class TokenStore(private val context: Context) {

    // ─── Individual flows (read-only) ────────────────────────────────────────

    val guardianAccess: Flow<String?>  = context.ilyDataStore.data.map { it[K_GUARDIAN_ACCESS] }
    val guardianRefresh: Flow<String?> = context.ilyDataStore.data.map { it[K_GUARDIAN_REFRESH] }
    val deviceId: Flow<String?>        = context.ilyDataStore.data.map { it[K_DEVICE_ID] }
    val deviceJwt: Flow<String?>       = context.ilyDataStore.data.map { it[K_DEVICE_JWT] }
    val mqttUser: Flow<String?>        = context.ilyDataStore.data.map { it[K_MQTT_USER] }
    val mqttPass: Flow<String?>        = context.ilyDataStore.data.map { it[K_MQTT_PASS] }

    // ─── Convenience role flows ───────────────────────────────────────────────

    val hasGuardian: Flow<Boolean>       = guardianAccess.map { it != null }
    /**
     * A device counts as present only by its id, which saveDevice and clearDevice write and remove
     * together with the JWT and MQTT credentials.
     */
    val hasDevice: Flow<Boolean>         = deviceId.map { it != null }

    // ─── Combined role snapshot ───────────────────────────────────────────────

    val roles: Flow<RoleSnapshot> = combine(hasGuardian, hasDevice) { g, d ->
        RoleSnapshot(hasGuardian = g, hasDevice = d)
    }

    // ─── Dev sensors flag ─────────────────────────────────────────────────────

    val devSensors: Flow<Boolean> = context.ilyDataStore.data.map { it[K_DEV_SENSORS] ?: false }

    // ─── Writers ──────────────────────────────────────────────────────────────

    suspend fun saveGuardian(access: String, refresh: String): Preferences =
        context.ilyDataStore.edit { prefs ->
            prefs[K_GUARDIAN_ACCESS]  = access
            // Both tokens go into the same edit, so collectors never see a new access token paired
            // with an old refresh token.
            prefs[K_GUARDIAN_REFRESH] = refresh
        }

    /**
     * Overwrites any earlier device credentials as a group; nothing here checks that the strings
     * are non-empty.
     */
    suspend fun saveDevice(
        id: String,
        jwt: String,
        mqttUser: String,
        mqttPass: String,
    ): Preferences =
        context.ilyDataStore.edit { prefs ->
            prefs[K_DEVICE_ID]   = id
            prefs[K_DEVICE_JWT]  = jwt
            prefs[K_MQTT_USER]   = mqttUser
            prefs[K_MQTT_PASS]   = mqttPass
        }

    /**
     * Removes only the guardian keys, so hasGuardian turns false while the device keys and
     * devSensors stay as they are.
     */
    suspend fun clearGuardian(): Preferences =
        context.ilyDataStore.edit { prefs ->
            prefs.remove(K_GUARDIAN_ACCESS)
            prefs.remove(K_GUARDIAN_REFRESH)
        }

    suspend fun clearDevice(): Preferences =
        context.ilyDataStore.edit { prefs ->
            prefs.remove(K_DEVICE_ID)
            prefs.remove(K_DEVICE_JWT)
            prefs.remove(K_MQTT_USER)
            prefs.remove(K_MQTT_PASS)
        }

    /**
     * Wipes every key, including the dev flag, so devSensors falls back to false afterwards.
     */
    suspend fun clear(): Preferences =
        context.ilyDataStore.edit { it.clear() }

    suspend fun setDevSensors(enabled: Boolean): Preferences =
        context.ilyDataStore.edit { prefs -> prefs[K_DEV_SENSORS] = enabled }

    // ─── Key constants ────────────────────────────────────────────────────────

    private companion object {
        /**
         * These strings are the stored key names, so renaming one leaves earlier values
         * unreachable, and they then read as null, or false for the dev flag.
         */
        val K_GUARDIAN_ACCESS  = stringPreferencesKey("guardian_access")
        val K_GUARDIAN_REFRESH = stringPreferencesKey("guardian_refresh")
        val K_DEVICE_ID        = stringPreferencesKey("device_id")
        val K_DEVICE_JWT       = stringPreferencesKey("device_jwt")
        val K_MQTT_USER        = stringPreferencesKey("mqtt_user")
        val K_MQTT_PASS        = stringPreferencesKey("mqtt_pass")
        val K_DEV_SENSORS      = booleanPreferencesKey("dev_sensors")
    }
}
