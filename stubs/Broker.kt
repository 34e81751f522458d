// Stand-in for the app's backend, for running and testing here: an in-process moquette MQTT broker
// listening only on secure WebSocket (path /mqtt), admitting enrolled devices and feeding the Store.
package care.ily.stubs

import io.moquette.broker.ISslContextCreator
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.PermitAllAuthorizatorPolicy
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptConnectionLostMessage
import io.moquette.interception.messages.InterceptPublishMessage
import io.netty.handler.ssl.SslContextBuilder
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import okhttp3.tls.HeldCertificate

class Broker(store: Store, cert: HeldCertificate, dataDir: File, host: InetAddress) {
    val port: Int = ServerSocket(0, 1, host).use { it.localPort }
    private val server = Server()

    init {
        val props = Properties().apply {
            put("host", host.hostAddress)
            put("port", "disabled")
            put("websocket_port", "disabled")
            put("secure_websocket_port", port.toString())
            put("websocket_path", "/mqtt")
            put("allow_anonymous", "false")
            put("persistence_enabled", "false")
            put("data_path", dataDir.path)
            put("telemetry_enabled", "false") // on by default: it would call out to the internet
            put("netty.mqtt.message_size", "1048576")
            put("websocket_max_frame_size", "1048576")
            put("immediate_buffer_flush", "true")
        }
        val ssl = ISslContextCreator { SslContextBuilder.forServer(cert.keyPair.private, cert.certificate).build() }
        val auth = IAuthenticator { _, username, password -> store.mqttAuth(username, password?.let { String(it) }) }
        server.startServer(MemoryConfig(props), listOf(Interceptor(store)), ssl, auth, PermitAllAuthorizatorPolicy())
    }

    private class Interceptor(private val store: Store) : AbstractInterceptHandler() {
        override fun getID() = "ily-stand-in"

        override fun onSessionLoopError(error: Throwable) {}

        override fun onPublish(msg: InterceptPublishMessage) {
            // moquette hands each interceptor a retained duplicate: copy the bytes, then release it.
            val buf = msg.payload
            try {
                val bytes = ByteArray(buf.readableBytes()).also { buf.getBytes(buf.readerIndex(), it) }
                runCatching { store.onDevicePublish(msg.username, msg.topicName, String(bytes)) }
                    .onFailure { System.err.println("stand-in: bad publish on ${msg.topicName}: $it") }
            } finally {
                buf.release()
            }
        }

        override fun onConnectionLost(msg: InterceptConnectionLostMessage) = store.onConnectionLost(msg.username)
    }
}
