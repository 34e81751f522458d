package care.ily.app.config

object ApiConfig {
    const val BASE_HTTP = "https://service.example"
    /**
     * The trailing slash makes relative endpoint paths resolve under /api/v1/ instead of replacing
     * v1.
     */
    const val BASE_API = "$BASE_HTTP/api/v1/"
    const val WS_URL = "wss://service.example/ws/v1"
    const val MQTT_HOST = "service.example"
    const val MQTT_WSS_PORT = 443
    const val MQTT_WSS_PATH = "/mqtt"
    const val GOOGLE_WEB_CLIENT_ID =
        "GOOGLE_WEB_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com"

    val debug: Boolean
        get() = false
}
