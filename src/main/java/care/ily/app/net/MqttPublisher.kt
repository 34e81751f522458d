/*
 * Publishes device telemetry, presence and online status to an MQTT broker over secure WebSocket,
 * running a blocking MQTT 3 client on the IO dispatcher. Callers connect first. Connecting
 * registers a retained offline last-will on the status topic, then publishes a retained online
 * status. Disconnecting publishes offline before closing. All topics hang off one device-scoped
 * base, and every publish uses at-least-once delivery, so subscribers may receive duplicates.
 */
package care.ily.app.net

import care.ily.app.config.ApiConfig
import care.ily.app.data.remote.dto.ActivityBucketDto
import care.ily.app.data.remote.dto.EventDto
import com.hivemq.client.mqtt.MqttWebSocketConfig
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MqttPublisher(
    private val json: Json,
    private val deviceId: String,
    private val mqttUser: String,
    private val mqttPass: String,
) {
    private val base = "ily/$deviceId"

    /**
     * The identifier joins at most the first eight characters of deviceId with a random UUID, so
     * each instance presents a new client identifier to the broker.
     */
    private val client: Mqtt3BlockingClient = Mqtt3Client.builder()
        .identifier("ily-${deviceId.take(8)}-${UUID.randomUUID()}")
        .serverHost(ApiConfig.MQTT_HOST)
        .serverPort(ApiConfig.MQTT_WSS_PORT)
        .useWebSocket(MqttWebSocketConfig.builder().serverPath(ApiConfig.MQTT_WSS_PATH).build())
        .sslWithDefaultConfig()
        .automaticReconnectWithDefaultConfig()
        .buildBlocking()

    /**
     * Volatile so a flag written by connect or disconnect on an IO thread is visible to
     * isConnected readers on other threads.
     */
    @Volatile
    private var connected = false

    suspend fun connect() = withContext(Dispatchers.IO) {
        // Repeated calls return without reconnecting or republishing status.
        if (connected) return@withContext
        // Retained last-will marks the device offline if the connection drops.
        val willPayload = buildJsonObject {
            put("online", false)
            put("ts", nowIso())
        }.toString().toByteArray()
        client.connectWith()
            .simpleAuth()
                .username(mqttUser)
                .password(mqttPass.toByteArray())
            .applySimpleAuth()
            .willPublish()
                .topic("$base/status")
                .qos(MqttQos.AT_LEAST_ONCE)
                .retain(true)
                .payload(willPayload)
            .applyWillPublish()
            .send()
        // Set only after send returns, so if connecting throws, the flag stays false and a later
        // call retries.
        connected = true
        publishStatus(true)
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        if (!connected) return@withContext
        // Each step is wrapped separately, so a failed offline publish still lets the client
        // disconnect and the flag reset.
        runCatching { publishStatus(false) }
        runCatching { client.disconnect() }
        connected = false
    }

    val isConnected: Boolean get() = connected

    suspend fun publishBuckets(buckets: List<ActivityBucketDto>) {
        // An empty list publishes nothing, so no empty array is sent.
        if (buckets.isEmpty()) return
        publish(
            "$base/telemetry/buckets",
            json.encodeToString(
                ListSerializer(ActivityBucketDto.serializer()),
                buckets,
            ),
        )
    }

    suspend fun publishEvents(events: List<EventDto>) {
        if (events.isEmpty()) return
        publish(
            "$base/telemetry/events",
            json.encodeToString(
                ListSerializer(EventDto.serializer()),
                events,
            ),
        )
    }

    suspend fun publishPresence() {
        publish("$base/presence", buildJsonObject {
            put("ts", nowIso())
        }.toString())
    }

    private suspend fun publishStatus(online: Boolean) {
        val payload = buildJsonObject {
            put("online", online)
            put("ts", nowIso())
        }.toString()
        publishRetained("$base/status", payload)
    }

    private suspend fun publish(topic: String, payload: String) = withContext(Dispatchers.IO) {
        client.publishWith()
            .topic(topic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .payload(payload.toByteArray())
            .send()
        // Returning Unit keeps the publish result out of the function's return type.
        Unit
    }

    private suspend fun publishRetained(topic: String, payload: String) = withContext(Dispatchers.IO) {
        client.publishWith()
            .topic(topic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .retain(true)
            .payload(payload.toByteArray())
            .send()
        Unit
    }

    private fun nowIso(): String = Instant.now().toString()
}
