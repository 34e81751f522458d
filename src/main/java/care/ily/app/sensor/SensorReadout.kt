/*
 * Builds readouts by copying a previous one with new accelerometer or gyroscope axes, starting
 * from UNAVAILABLE with everything zeroed.
 */
package care.ily.app.sensor

import kotlin.math.sqrt

/**
 * Снимок показаний акселерометра и гироскопа.
 *
 * [residual] = max(||accel|| − 9.81, 0).
 */
data class SensorReadout(
    val ax: Float,
    val ay: Float,
    val az: Float,
    val residual: Float,
    val gx: Float,
    val gy: Float,
    val gz: Float,
    val available: Boolean,
) {
    companion object {
        private const val GRAVITY = 9.81f

        val UNAVAILABLE = SensorReadout(0f, 0f, 0f, 0f, 0f, 0f, 0f, false)

        fun withAccel(prev: SensorReadout, x: Float, y: Float, z: Float): SensorReadout {
            val mag = sqrt(x * x + y * y + z * z)
            // Example: axes (0, 0, 10) give magnitude 10 and residual 0.19, while any magnitude at
            // or below 9.81 clamps to 0.
            val residual = (mag - GRAVITY).coerceAtLeast(0f)
            return prev.copy(ax = x, ay = y, az = z, residual = residual, available = true)
        }

        /**
         * Accelerometer axes and residual carry over unchanged from prev.
         */
        fun withGyro(prev: SensorReadout, x: Float, y: Float, z: Float): SensorReadout =
            prev.copy(gx = x, gy = y, gz = z, available = true)
    }
}
