// Stand-in for the app's backend, for running and testing here: the in-memory state of guardians,
// sessions, devices, telemetry and alerts, and what device MQTT publishes do to it.
package care.ily.stubs

import care.ily.app.data.remote.dto.ActivityBucketDto
import care.ily.app.data.remote.dto.AlertDto
import care.ily.app.data.remote.dto.AlertRuleDto
import care.ily.app.data.remote.dto.DeviceDto
import care.ily.app.data.remote.dto.EnrollRequest
import care.ily.app.data.remote.dto.EnrollResponse
import care.ily.app.data.remote.dto.EventDto
import care.ily.app.data.remote.dto.TokenPair
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

internal val stubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
private val secureRandom = SecureRandom()
private val deviceSeq = AtomicLong()

internal fun randomHex(bytes: Int): String = ByteArray(bytes).also(secureRandom::nextBytes).joinToString("") { "%02x".format(it) }
internal fun nowIso(): String = Instant.now().toString()
internal fun parseInstant(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

class Guardian(val id: String, val email: String, val password: String?, val displayName: String)

class Device(val id: String, val ownerId: String, @Volatile var name: String, @Volatile var model: String?) {
    val seq = deviceSeq.incrementAndGet()
    @Volatile var pairingToken: String? = randomHex(16)
    val mqttUsername = "dev-$id"
    @Volatile var mqttPassword: String? = null
    @Volatile var online = false
    @Volatile var lastSeenAt: String? = null
    @Volatile var rules = AlertRuleDto()
    val buckets = CopyOnWriteArrayList<ActivityBucketDto>()
    val events = CopyOnWriteArrayList<EventDto>()
    val enrolled get() = mqttPassword != null
    fun dto() = DeviceDto(id, name, model, if (enrolled) "active" else "pending", online, lastSeenAt)
}

class Store {
    val guardians = ConcurrentHashMap<String, Guardian>() // by email
    val sessions = ConcurrentHashMap<String, String>() // access token -> guardian id
    val refreshTokens = ConcurrentHashMap<String, String>() // refresh token -> access token
    val devices = ConcurrentHashMap<String, Device>()
    val alerts = CopyOnWriteArrayList<AlertDto>()
    @Volatile var onAlert: (guardianId: String, alert: AlertDto) -> Unit = { _, _ -> }

    private fun session(g: Guardian): TokenPair {
        val pair = TokenPair(randomHex(24), randomHex(24))
        sessions[pair.accessToken] = g.id
        refreshTokens[pair.refreshToken] = pair.accessToken
        return pair
    }

    @Synchronized fun register(email: String, password: String, name: String): TokenPair? =
        if (guardians.containsKey(email)) null
        else session(Guardian(UUID.randomUUID().toString(), email, password, name).also { guardians[email] = it })

    fun login(email: String, password: String): TokenPair? =
        guardians[email]?.takeIf { it.password != null && it.password == password }?.let(::session)

    @Synchronized fun google(email: String, name: String): TokenPair =
        session(guardians.getOrPut(email) { Guardian(UUID.randomUUID().toString(), email, null, name) })

    fun logout(refresh: String) {
        refreshTokens.remove(refresh)?.let { sessions.remove(it) }
    }

    fun guardianOf(access: String?): String? = access?.let { sessions[it] }

    fun devicesOf(guardianId: String) = devices.values.filter { it.ownerId == guardianId }.sortedBy { it.seq }

    fun device(guardianId: String, id: String) = devices[id]?.takeIf { it.ownerId == guardianId }

    fun createDevice(guardianId: String, name: String, model: String?) =
        Device(UUID.randomUUID().toString(), guardianId, name, model).also { devices[it.id] = it }

    @Synchronized fun enroll(r: EnrollRequest): EnrollResponse? {
        val d = devices.values.find { it.pairingToken != null && it.pairingToken == r.pairingToken } ?: return null
        d.pairingToken = null
        d.name = r.deviceName
        d.model = r.model ?: d.model
        val pass = randomHex(16).also { d.mqttPassword = it }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val jwt = listOf("""{"alg":"none"}""", """{"sub":"${d.id}"}""").joinToString(".") { b64.encodeToString(it.toByteArray()) } + "." + randomHex(16)
        return EnrollResponse(d.id, jwt, d.mqttUsername, pass)
    }

    fun mqttAuth(username: String?, password: String?) =
        password != null && devices.values.any { it.mqttUsername == username && it.mqttPassword == password }

    fun alertsOf(guardianId: String) =
        alerts.filter { devices[it.deviceId]?.ownerId == guardianId }.asReversed().sortedByDescending { parseInstant(it.createdAt) }

    @Synchronized fun ack(guardianId: String, id: String): Boolean {
        val i = alerts.indexOfFirst { it.id == id && devices[it.deviceId]?.ownerId == guardianId }
        if (i < 0) return false
        alerts[i] = alerts[i].copy(state = "ack")
        return true
    }

    /** Applies a device's publish on ily/<id>/...; [username] is the MQTT user that published it. */
    fun onDevicePublish(username: String?, topic: String, body: String) {
        val parts = topic.split('/', limit = 3)
        if (parts.size < 3 || parts[0] != "ily") return
        val d = devices[parts[1]]?.takeIf { it.mqttUsername == username } ?: return
        when (parts[2]) {
            "status", "presence" -> {
                val o = stubJson.parseToJsonElement(body).jsonObject
                d.online = if (parts[2] == "status") (o["online"] as? JsonPrimitive)?.booleanOrNull ?: false else true
                d.lastSeenAt = (o["ts"] as? JsonPrimitive)?.contentOrNull ?: nowIso()
            }
            "telemetry/buckets" -> d.buckets += stubJson.decodeFromString<List<ActivityBucketDto>>(body).map { it.copy(deviceId = d.id) }
            "telemetry/events" -> for (e in stubJson.decodeFromString<List<EventDto>>(body).map { it.copy(deviceId = d.id) }) {
                d.events += e
                if (e.type == "fall_suspect") {
                    val payload = e.payload.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull ?: v.toString() }
                    val alert = AlertDto(UUID.randomUUID().toString(), d.id, "critical", "open", payload, nowIso())
                    alerts += alert
                    onAlert(d.ownerId, alert)
                }
            }
        }
    }

    /** The connection of [username] dropped without a clean disconnect: its retained last will (offline) applies. */
    fun onConnectionLost(username: String?) {
        devices.values.find { it.mqttUsername == username }?.let { it.online = false; it.lastSeenAt = nowIso() }
    }
}
