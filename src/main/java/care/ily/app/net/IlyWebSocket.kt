package care.ily.app.net

import care.ily.app.config.ApiConfig
import care.ily.app.data.local.TokenStore
import care.ily.app.data.remote.dto.AlertDto
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Push channel for alerts. Authenticates with the stored guardian access
 * token, passed as the `token` query parameter on the upgrade request.
 * Messages of type "alert" that carry a payload are emitted on [alerts];
 * anything else, including undecodable frames, is ignored.
 */
class IlyWebSocket(
    private val client: OkHttpClient,
    private val tokenStore: TokenStore,
    private val json: Json,
) {
    /**
     * tryEmit never suspends: with 32 alerts already buffered for a slow collector it returns
     * false and that alert is dropped. With no collectors nothing is kept.
     */
    private val _alerts = MutableSharedFlow<AlertDto>(extraBufferCapacity = 32)
    val alerts: SharedFlow<AlertDto> = _alerts

    private var socket: WebSocket? = null

    @Synchronized
    fun connect() {
        // A second call while a socket is held does nothing.
        if (socket != null) return
        // With no stored token, it returns without connecting, so a later call can try again.
        val access = runBlocking { tokenStore.guardianAccess.first() } ?: return
        val request = Request.Builder()
            .url("${ApiConfig.WS_URL}?token=$access")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching {
                    val env = json.decodeFromString(WsEnvelope.serializer(), text)
                    if (env.type == "alert" && env.payload != null) _alerts.tryEmit(env.payload)
                }
            }

            // A socket that the server closes or that fails is let go, so a later connect() opens a new one.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = release(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = release(webSocket)
        })
    }

    // Only the socket still held is cleared: an old one closing late leaves a newer one in place.
    @Synchronized
    private fun release(webSocket: WebSocket) {
        if (socket === webSocket) socket = null
    }

    @Synchronized
    fun disconnect() {
        // 1000 is the normal-closure code. Clearing the field lets connect() open a new socket.
        socket?.close(1000, "bye"); socket = null
    }

    @Serializable
    data class WsEnvelope(
        val type: String,
        @SerialName("device_id") val deviceId: String? = null,
        val ts: String? = null,
        val payload: AlertDto? = null,
    )
}
