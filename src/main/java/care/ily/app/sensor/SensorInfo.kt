/*
 * Immutable copy of one hardware sensor's descriptive fields, filled by Sensor.toInfo.
 */
package care.ily.app.sensor

data class SensorInfo(
    val name: String,
    val typeInt: Int,
    val typeName: String,
    val vendor: String,
    val version: Int,
    val maximumRange: Float,
    val resolution: Float,
    val power: Float,
    val minDelay: Int,
)
