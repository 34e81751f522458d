/*
 * Detects a suspected fall from a stream of acceleration magnitudes using a three-phase state
 * machine. First the magnitude drops below a free-fall threshold, then it spikes above an impact
 * threshold within one second, then one second of post-impact samples must show a small spread.
 * Callers feed samples through onSample in timestamp order. A match is published on events as a
 * fall_suspect, and every finished or timed-out attempt resets the state. The mutable fields have
 * no synchronization.
 */
package care.ily.app.sensor

import care.ily.app.data.remote.dto.EventDto
import java.time.Instant
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonPrimitive

class FallDetector(
    private val deviceId: String,
) {
    /**
     * tryEmit loses events emitted while nothing is subscribed or while the four-slot buffer is
     * full.
     */
    private val _events = MutableSharedFlow<EventDto>(extraBufferCapacity = 4)
    val events: SharedFlow<EventDto> = _events

    private var phase: Phase = Phase.WATCH
    private var freefallStartNanos = 0L
    private var magPeak = 0f
    private var postImpactStartNanos = 0L
    private val postImpact = ArrayList<Float>(64)
    /**
     * Magnitudes near 9.81 mean the device is at rest, so 6 signals free fall and 20 signals an
     * impact.
     */
    private val freefallLow = 6.0f
    private val impactHigh = 20.0f
    private val postStillStd = 1.5f
    private val oneSecondNs = 1_000_000_000L

    fun onSample(
        mag: Float,
        eventNanos: Long,
    ) {
        when (phase) {
            Phase.WATCH -> {
                if (mag < freefallLow) {
                    phase = Phase.FREEFALL
                    freefallStartNanos = eventNanos
                }
            }
            Phase.FREEFALL -> {
                // The timeout is checked before the impact test. A spike 1.2 s after the drop
                // therefore resets instead of counting.
                if (eventNanos - freefallStartNanos > oneSecondNs) {
                    reset()
                } else if (mag > impactHigh) {
                    phase = Phase.POST_IMPACT
                    postImpactStartNanos = eventNanos
                    magPeak = mag
                    // The impact sample itself is not part of the stillness window.
                    postImpact.clear()
                }
            }
            Phase.POST_IMPACT -> {
                postImpact.add(mag)
                // The window closes on the first sample at least one second after impact. For
                // example, an impact at 5.0 s with 20 ms samples closes at 6.0 s with about 50
                // values.
                if (eventNanos - postImpactStartNanos >= oneSecondNs) {
                    if (magPeak > impactHigh && std(postImpact) < postStillStd) {
                        // Free-fall time runs from drop to impact: a drop at 2.000 s and an impact
                        // at 2.350 s give 350.
                        val freeMs = ((postImpactStartNanos - freefallStartNanos) / 1_000_000L).toInt()
                        emit(magPeak, freeMs)
                    }
                    reset()
                }
            }
        }
    }

    private fun emit(
        peak: Float,
        freefallMs: Int,
    ) {
        _events.tryEmit(
            EventDto(
                deviceId = deviceId,
                ts = Instant.now().toString(),
                type = "fall_suspect",
                payload =
                    mapOf(
                        "mag_peak" to JsonPrimitive(peak.toDouble()),
                        "freefall_ms" to JsonPrimitive(freefallMs),
                    ),
            ),
        )
    }

    private fun reset() {
        phase = Phase.WATCH
        freefallStartNanos = 0L
        magPeak = 0f
        postImpactStartNanos = 0L
        postImpact.clear()
    }

    private fun std(xs: List<Float>): Float {
        // Fewer than two samples make the stillness test fail, so no event is emitted. Otherwise
        // this returns the population standard deviation.
        if (xs.size < 2) return Float.MAX_VALUE
        val mean = xs.sum() / xs.size
        var v = 0.0
        for (x in xs) {
            val d = (x - mean).toDouble()
            v += d * d
        }
        return sqrt(v / xs.size).toFloat()
    }

    private enum class Phase { WATCH, FREEFALL, POST_IMPACT }
}
