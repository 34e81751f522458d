/*
 * Holds one activity bucket as JSON data, mapping snake_case wire keys to camelCase properties
 * through kotlinx.serialization. Only the first four fields are required, and the rest default to
 * null, so partial payloads still decode.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if device_id, bucket_start, duration_seconds or activity_type is missing.
 * bucketStart stays a raw string with no date parsing here.
 */
@Serializable
data class ActivityBucketDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("bucket_start") val bucketStart: String,
    @SerialName("duration_seconds") val durationSeconds: Int,
    @SerialName("activity_type") val activityType: String,
    @SerialName("avg_magnitude") val avgMagnitude: Double? = null,
    @SerialName("sample_count") val sampleCount: Int? = null,
    @SerialName("activity_level") val activityLevel: String? = null,
    @SerialName("activity_score") val activityScore: Double? = null,
    @SerialName("mag_mean") val magMean: Double? = null,
    @SerialName("mag_std") val magStd: Double? = null,
    @SerialName("mag_min") val magMin: Double? = null,
    @SerialName("mag_peak") val magPeak: Double? = null,
    @SerialName("sma") val sma: Double? = null,
    @SerialName("step_proxy") val stepProxy: Int? = null,
    @SerialName("orientation") val orientation: String? = null,
    @SerialName("screen_state") val screenState: String? = null,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    @SerialName("charging") val charging: Boolean? = null,
)
