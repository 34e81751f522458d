// Stand-in for the app's backend, for running and testing here: the REST API, the alert WebSocket
// and the update feed, as a MockWebServer dispatcher over the in-memory Store.
package care.ily.stubs

import care.ily.app.data.remote.dto.AlertDto
import care.ily.app.data.remote.dto.AlertRuleDto
import care.ily.app.data.remote.dto.CreateDeviceRequest
import care.ily.app.data.remote.dto.CreateDeviceResponse
import care.ily.app.data.remote.dto.EnrollRequest
import care.ily.app.data.remote.dto.RegisterRequest
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class Rest(private val store: Store, private val updateDir: File) : Dispatcher() {
    private class HttpError(val code: Int, message: String) : Exception(message)

    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    init {
        store.onAlert = ::push
    }

    fun push(guardianId: String, alert: AlertDto) {
        val frame = buildJsonObject {
            put("type", "alert"); put("device_id", alert.deviceId); put("ts", alert.createdAt)
            put("payload", stubJson.encodeToJsonElement(AlertDto.serializer(), alert))
        }.toString()
        sockets[guardianId]?.forEach { it.send(frame) }
    }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (e: HttpError) {
        error(e.code, e.message!!)
    } catch (e: IllegalArgumentException) { // also kotlinx SerializationException
        error(400, "bad request: ${e.message}")
    }

    private fun error(code: Int, message: String) =
        json(code, buildJsonObject { put("error", message) }.toString())

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private inline fun <reified T> ok(value: T) = json(200, stubJson.encodeToString(value))

    private fun noContent() = MockResponse().setResponseCode(204)

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: throw HttpError(400, "missing $key")

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: throw HttpError(400, "no url")
        val p = url.pathSegments
        val m = r.method
        if (p == listOf("ws", "v1")) {
            val g = store.guardianOf(url.queryParameter("token")) ?: throw HttpError(401, "unauthorized")
            return MockResponse().withWebSocketUpgrade(Socket(g))
        }
        if (m == "GET" && p.size == 2 && p[0] == "updates") {
            val f = File(updateDir, p[1]).takeIf { '/' !in p[1] && !p[1].startsWith(".") && it.isFile } ?: throw HttpError(404, "not found")
            return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(f.readBytes()))
        }
        if (p.size < 3 || p[0] != "api" || p[1] != "v1") throw HttpError(404, "not found")
        val a = p.drop(2)
        val body = r.body.readUtf8()
        val obj by lazy { stubJson.parseToJsonElement(body).jsonObject }
        when ("$m ${a.joinToString("/")}") {
            "POST auth/register" -> {
                val q = stubJson.decodeFromString<RegisterRequest>(body)
                return ok(store.register(q.email, q.password, q.displayName) ?: throw HttpError(409, "email taken"))
            }
            "POST auth/login" -> return ok(store.login(obj.str("email"), obj.str("password")) ?: throw HttpError(401, "invalid credentials"))
            "POST auth/google" -> {
                val claims = runCatching {
                    val part = obj.str("id_token").split('.').also { require(it.size == 3) }[1]
                    stubJson.parseToJsonElement(String(Base64.getUrlDecoder().decode(part))).jsonObject
                }.getOrNull()
                val email = claims?.let { (it["email"] as? JsonPrimitive)?.contentOrNull }
                if (email == null || claims["sub"] == null) throw HttpError(401, "invalid id token")
                return ok(store.google(email, (claims["name"] as? JsonPrimitive)?.contentOrNull ?: email))
            }
            "POST auth/logout" -> { store.logout(obj.str("refresh_token")); return noContent() }
            "POST devices/enroll" -> return ok(store.enroll(stubJson.decodeFromString<EnrollRequest>(body)) ?: throw HttpError(404, "unknown pairing token"))
            "GET app/update" -> return update(url.port)
        }
        val g = store.guardianOf(r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()) ?: throw HttpError(401, "unauthorized")
        when {
            a == listOf("devices") && m == "GET" -> return ok(store.devicesOf(g).map { it.dto() })
            a == listOf("devices") && m == "POST" -> {
                val q = stubJson.decodeFromString<CreateDeviceRequest>(body)
                val d = store.createDevice(g, q.name, q.model)
                val token = d.pairingToken!!
                return ok(CreateDeviceResponse(d.id, token, d.mqttUsername, pairUrl = "https://pairing.example/pair?t=$token"))
            }
            a == listOf("alerts") && m == "GET" -> return ok(store.alertsOf(g))
            a.size == 3 && a[0] == "alerts" && a[2] == "ack" && m == "POST" ->
                return if (store.ack(g, a[1])) noContent() else throw HttpError(404, "no such alert")
            a.size in 2..3 && a[0] == "devices" -> {
                val d = store.device(g, a[1]) ?: throw HttpError(404, "no such device")
                when ("$m ${a.getOrNull(2) ?: ""}") {
                    "GET " -> return ok(d.dto())
                    "PATCH " -> { d.name = obj.str("name"); return ok(d.dto()) }
                    "DELETE " -> { store.devices.remove(d.id); return noContent() }
                    "GET activity" -> {
                        val (from, to) = listOf("from", "to").map { k ->
                            url.queryParameter(k)?.let { parseInstant(it) ?: throw HttpError(400, "bad $k") }
                        }
                        return ok(d.buckets.filter { b ->
                            val t = parseInstant(b.bucketStart)
                            t != null && (from == null || t >= from) && (to == null || t <= to)
                        })
                    }
                    "GET events" -> {
                        val limit = url.queryParameter("limit")?.let { it.toIntOrNull() ?: throw HttpError(400, "bad limit") } ?: Int.MAX_VALUE
                        return ok(d.events.asReversed().sortedByDescending { parseInstant(it.ts) }.take(limit.coerceAtLeast(0)))
                    }
                    "GET rules" -> return ok(d.rules)
                    "PUT rules" -> { d.rules = stubJson.decodeFromString<AlertRuleDto>(body); return ok(d.rules) }
                }
            }
        }
        throw HttpError(404, "not found")
    }

    private fun update(port: Int): MockResponse {
        val release = updateDir.listFiles().orEmpty().mapNotNull { f ->
            Regex("""(\d+)-(.+)\.apk""").matchEntire(f.name)?.takeIf { f.isFile }?.groupValues
        }.maxByOrNull { it[1].toLong() } ?: return noContent()
        return ok(buildJsonObject {
            put("version_code", release[1].toInt()); put("version_name", release[2])
            put("url", "https://localhost:$port/updates/${release[0]}")
        })
    }

    private inner class Socket(private val guardianId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.computeIfAbsent(guardianId) { ConcurrentHashMap.newKeySet() }.add(webSocket)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets[guardianId]?.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets[guardianId]?.remove(webSocket)
        }
    }
}
