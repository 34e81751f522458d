/*
 * A thin pass-through from the guardian screens to IlyApi: each method forwards one REST call and
 * returns or throws whatever Retrofit does, with no caching and no retries.
 */
package care.ily.app.data

import care.ily.app.data.remote.IlyApi
import care.ily.app.data.remote.dto.AlertRuleDto
import care.ily.app.data.remote.dto.CreateDeviceRequest

/**
 * Guardian-side calls; each request carries the stored guardian token (see AppContainer).
 */
class GuardianRepository(private val api: IlyApi) {
    suspend fun alerts() = api.alerts()
    suspend fun ack(id: String) = api.ack(id)
    suspend fun devices() = api.devices()
    /**
     * Only a new device's name is trimmed here. rename sends its name untouched, so
     * DevicesViewModel trims it before calling.
     */
    suspend fun createDevice(name: String) = api.createDevice(CreateDeviceRequest(name.trim()))
    suspend fun device(id: String) = api.device(id)
    suspend fun activity(id: String, from: String, to: String) = api.activity(id, from, to)
    suspend fun events(id: String, limit: Int) = api.events(id, limit)
    suspend fun rules(id: String) = api.rules(id)
    suspend fun putRules(id: String, rule: AlertRuleDto) = api.putRules(id, rule)
    /**
     * The PATCH body is a JSON object with a single name key.
     */
    suspend fun rename(id: String, name: String) = api.rename(id, mapOf("name" to name))
    suspend fun delete(id: String) = api.delete(id)
}
