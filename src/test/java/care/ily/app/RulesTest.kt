/*
 * Plain unit tests of three pieces of logic. The first is FallDetector's rule that a suspected
 * fall needs free fall, an impact soon after, then stillness. The second is SensorCollector
 * folding accelerometer readings into one summary bucket per drain. The third is extracting a
 * pairing token from free text. The fall helper feeds timed magnitudes and gathers emitted events
 * synchronously; the collector test goes through Robolectric's sensor manager with the helpers in
 * TestSupport.
 */
package care.ily.app

import android.hardware.Sensor
import care.ily.app.data.remote.dto.EventDto
import care.ily.app.sensor.FallDetector
import care.ily.app.sensor.SensorCollector
import care.ily.app.sensor.SensorProbe
import care.ily.app.util.parsePairingToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Nanoseconds in a millisecond, because onSample takes its timestamp in nanoseconds.
     */
    private val ms = 1_000_000L

    /** Feeds (milliseconds, magnitude) samples and returns the events emitted. */
    private fun fall(vararg samples: Pair<Long, Float>): List<EventDto> {
        val detector = FallDetector("dev")
        val events = mutableListOf<EventDto>()
        // The Unconfined dispatcher starts the collector at once on this thread, so it is already
        // subscribed when the first sample arrives.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { detector.events.toList(events) }
        samples.forEach { (t, mag) -> detector.onSample(mag, t * ms) }
        scope.cancel()
        return events
    }

    /**
     * Twelve samples 100 ms apart, starting at from, alternating 9.8 and 10.0: close to gravity
     * and barely changing, so they read as still.
     */
    private fun still(from: Long) = (0..11).map { from + it * 100L to 9.8f + (it % 2) * 0.2f }.toTypedArray()

    @Test
    fun fallDetectorNeedsFreeFallImpactAndStillness() {
        // Free fall at 0 ms (magnitude 3), impact of 25 at 400 ms, then stillness: one event, with
        // freefall_ms = 400 − 0.
        val event = fall(0L to 3f, 400L to 25f, *still(500)).single()
        assertEquals("fall_suspect", event.type)
        assertEquals(JsonPrimitive(400), event.payload["freefall_ms"])
        assertEquals(25.0, (event.payload["mag_peak"] as JsonPrimitive).content.toDouble(), 0.01)
        // Impact more than a second after free fall began: free fall has expired.
        assertEquals(emptyList<EventDto>(), fall(0L to 3f, 1_200L to 25f, *still(1_300)))
        // Still moving after the impact.
        val moving = (0..11).map { 500L + it * 100 to if (it % 2 == 0) 5f else 15f }.toTypedArray()
        // The post-impact samples swing between 5 and 15, so the stillness check fails and no
        // event is emitted.
        assertEquals(emptyList<EventDto>(), fall(0L to 3f, 400L to 25f, *moving))
    }

    @Test
    fun collectorSummarisesAndClearsItsWindow() {
        val accel = addSensor(Sensor.TYPE_ACCELEROMETER)
        val probe = SensorProbe(app)
        val collector = SensorCollector(app, "dev", probe, screenProvider = { "on_unlocked" })
        collector.start()
        // The readings lie along z only. Their magnitudes 9.81, 12.81, 9.81, 12.81 give mean
        // 11.31, population deviation 1.5 (each is ±1.5 from the mean) and peak 12.81.
        listOf(9.81f, 12.81f, 9.81f, 12.81f).forEach { sendReading(accel, 0f, 0f, it) }
        val bucket = collector.drainBucket()!!
        assertEquals(4, bucket.sampleCount)
        assertEquals(11.31, bucket.magMean!!, 0.001)
        assertEquals(1.5, bucket.magStd!!, 0.001)
        assertEquals(12.81, bucket.magPeak!!, 0.001)
        assertEquals(3, bucket.stepProxy)
        assertEquals("very_active", bucket.activityLevel)
        assertEquals("flat", bucket.orientation)
        assertEquals("on_unlocked", bucket.screenState)
        // 3.0 is the last magnitude, 12.81, less 9.81.
        assertEquals(3.0f, probe.liveMagnitude.value, 0.001f)
        // Draining empties the window, so a second drain with no new readings gives null.
        assertNull(collector.drainBucket())
        // Three identical readings with magnitude 9.81 along y do not vary, so the bucket is idle,
        // and lastActivity follows the latest bucket.
        repeat(3) { sendReading(accel, 0f, 9.81f, 0f) }
        assertEquals("idle", collector.drainBucket()!!.activityLevel)
        assertEquals("idle", collector.lastActivity.value)
    }

    @Test
    fun pairingTokenFromTokenLinkOrText() {
        val token = "0123456789abcdef0123456789abcdef"
        // Surrounding whitespace and the newline are dropped.
        assertEquals(token, parsePairingToken("  $token \n"))
        assertEquals(token, parsePairingToken("https://home.pairing.example/pair?t=$token"))
        // Only the full 32-character token is taken from the text; the shorter 16-character code
        // before it is passed over.
        assertEquals(token, parsePairingToken("Код: 0123456789abcdef, полный: $token."))
    }
}
