package care.ily.app.util

/**
 * Holds a pending pairing token until it is consumed once.
 */
object PendingPairing {
    @Volatile
    var token: String? = null

    /**
     * Hands back the token and clears it; later calls get null.
     */
    fun consume(): String? {
        val t = token
        token = null
        return t
    }
}
