/*
 * Serializable batch of activity buckets and events; either list becomes empty when its key is
 * absent.
 */
package care.ily.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryBatch(
    val buckets: List<ActivityBucketDto> = emptyList(),
    val events: List<EventDto> = emptyList(),
)
