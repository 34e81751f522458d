// Stand-in for the app's backend, for running and testing here: starts REST + WebSocket (HTTPS) and
// the MQTT broker (WSS) on loopback and points the app at them through system properties.
package care.ily.stubs

import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class Backend internal constructor(val certificate: HeldCertificate, val trustStore: File, val updateDir: File) {
    val store = Store()
    val rest = Rest(store, updateDir)
    private val host = InetAddress.getByName("localhost")
    val server = MockWebServer().apply {
        dispatcher = rest
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        start(host, 0)
    }
    val broker = Broker(store, certificate, Files.createTempDirectory("ily-mqtt").toFile(), host)
    val httpPort get() = server.port
    val mqttPort get() = broker.port
}

object StandIn {
    const val TRUST_STORE_PASSWORD = "ily-stand-in"
    private const val CERT_PROPERTY = "ily.standin.cert"
    private val quietLogger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    @Volatile private var backend: Backend? = null

    /** Starts the stand-in once per class loader; later calls return the same [Backend]. */
    @Synchronized
    fun start(): Backend = backend ?: run {
        // One certificate per JVM (kept in a system property), so every class loader's backend matches
        // the trust store the JVM's default SSL context has already read.
        val cert = System.getProperty(CERT_PROPERTY)?.let(HeldCertificate::decode) ?: HeldCertificate.Builder()
            .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
            .duration(3650, TimeUnit.DAYS).build()
            .also { System.setProperty(CERT_PROPERTY, it.certificatePem() + it.privateKeyPkcs8Pem()) }
        val trust = File.createTempFile("ily-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ily-stand-in", cert.certificate)
            trust.outputStream().use { store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val updates = System.getProperty("ily.update.dir")?.let(::File) ?: Files.createTempDirectory("ily-updates").toFile()
        updates.mkdirs()
        System.setProperty("ily.update.dir", updates.path)
        Backend(cert, trust, updates).also {
            System.setProperty("ily.backend", "localhost:${it.httpPort}")
            System.setProperty("ily.mqtt.port", it.mqttPort.toString())
            backend = it
        }
    }
}

fun main() {
    val b = StandIn.start()
    println("ily stand-in backend: https://localhost:${b.httpPort} (ily.backend=localhost:${b.httpPort})")
    println("mqtt: wss://localhost:${b.mqttPort}/mqtt (ily.mqtt.port=${b.mqttPort})")
    println("trust store: ${b.trustStore} (PKCS12, password ${StandIn.TRUST_STORE_PASSWORD})")
    println("update folder: ${b.updateDir}")
    Thread.currentThread().join()
}
