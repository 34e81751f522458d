package care.ily.app.config

object ApiConfig {
    /**
     * The JVM properties `ily.backend` (host:port) and `ily.mqtt.port` point the app at another
     * backend, such as the stand-in in stubs/; unset, the service's own addresses stand. They are
     * read on each use.
     */
    private val HOST get() = System.getProperty("ily.backend") ?: "service.example"
    val BASE_HTTP get() = "https://$HOST"
    /**
     * The trailing slash makes relative endpoint paths resolve under /api/v1/ instead of replacing
     * v1.
     */
    val BASE_API get() = "$BASE_HTTP/api/v1/"
    val WS_URL get() = "wss://$HOST/ws/v1"
    val MQTT_HOST get() = HOST.substringBefore(':')
    val MQTT_WSS_PORT get() = System.getProperty("ily.mqtt.port")?.toInt() ?: 443
    const val MQTT_WSS_PATH = "/mqtt"
    const val GOOGLE_WEB_CLIENT_ID =
        "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com"

    val debug: Boolean
        get() = false
}
