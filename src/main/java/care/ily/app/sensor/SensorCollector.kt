/*
 * Aggregates accelerometer readings into windows and turns each window into an activity bucket
 * report. The listener registered by start updates running sums, extremes, per-sample residuals
 * above gravity and the last axes. It also forwards every sample to the probe and to onSample.
 * drainBucket derives statistics from that state, adds screen and battery snapshots, publishes the
 * level on lastActivity and clears the window. The listener and drainBucket share the window
 * fields without synchronization.
 */
package care.ily.app.sensor

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import care.ily.app.data.remote.dto.ActivityBucketDto
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SensorCollector(
    context: Context,
    private val deviceId: String,
    private val probe: SensorProbe,
    private val bucketSeconds: Int = 10,
    private val screenProvider: () -> String? = { null },
    private val onSample: (mag: Float, eventNanos: Long) -> Unit = { _, _ -> },
) {
    private val appContext = context.applicationContext
    private val sm = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // Null when the device has no accelerometer, in which case start does nothing.
    private val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val GRAVITY = 9.81f
    private val residuals = ArrayList<Float>(512)
    private var sumMag = 0.0
    private var sumMag2 = 0.0
    private var sumAxes = 0.0
    private var n = 0
    private var minMag = Float.MAX_VALUE
    private var maxMag = -Float.MAX_VALUE
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    private var running = false

    private val listener =
        object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val x = event.values[0]
                val y = event.values[1]
                val z = event.values[2]
                val mag = sqrt(x * x + y * y + z * z)
                // The residual is magnitude above gravity, clamped at zero: 12.0 gives about 2.19,
                // and 7.0 gives 0.
                val r = (mag - GRAVITY).let { if (it < 0f) 0f else it }

                n++
                sumMag += mag
                // Summing squares in double lets drainBucket derive the variance without storing
                // every magnitude.
                sumMag2 += mag.toDouble() * mag.toDouble()
                sumAxes += (abs(x) + abs(y) + abs(z))
                if (mag < minMag) minMag = mag
                if (mag > maxMag) maxMag = mag
                residuals.add(r)
                // Only the latest reading's axes are kept, for the orientation label; resetWindow
                // leaves them untouched.
                lastX = x
                lastY = y
                lastZ = z

                probe.emitMagnitude(r)
                onSample(mag, event.timestamp)
            }

            override fun onAccuracyChanged(
                sensor: Sensor,
                accuracy: Int,
            ) {}
        }

    fun start() {
        // The guard makes a repeated start a no-op and skips devices lacking the sensor.
        if (running || accel == null) return
        resetWindow()
        sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME, batchLatencyUs())
        running = true
    }

    fun stop() {
        if (!running) return
        sm.unregisterListener(listener)
        running = false
    }

    // Hardware batching: FIFO capacity at 20 ms per sample, capped at the bucket length.
    private fun batchLatencyUs(): Int {
        // For example, a FIFO of 300 events gives 6,000,000 µs, below a 10 s bucket of 10,000,000
        // µs, so 6 s is used. A FIFO of 0 gives 0, meaning no batching.
        val bucketUs = bucketSeconds * 1_000_000L
        val batchUs = (accel?.fifoMaxEventCount ?: 0) * 20_000L
        return (if (batchUs == 0L) 0L else min(bucketUs, batchUs)).toInt()
    }

    fun drainBucket(): ActivityBucketDto? {
        // An empty window yields no bucket and leaves lastActivity unchanged.
        if (n == 0) return null
        val mean = sumMag / n
        // This is the population variance as mean of squares minus squared mean. Rounding can push
        // it slightly below zero, hence the clamp.
        val varPop = (sumMag2 / n) - mean * mean
        val std = sqrt(max(0.0, varPop))
        val energy = sumAxes / n
        val meanR = meanResidual()
        // Crossings are counted on residuals around their own mean, not around zero.
        val zc = zeroCrossings(meanR)
        // The score maps the standard deviation linearly onto 0..1: std 0.3 gives 0.15, which is
        // labelled low, and std 2 or more saturates at 1.
        val score = (std / 2.0).coerceIn(0.0, 1.0)
        val level = activityLevel(score)
        val batt = batterySnapshot()
        // A failed battery read leaves both battery fields null.
        val (battLevel, charging) = batt ?: (null to null)

        _lastActivity.value = level

        val dto =
            ActivityBucketDto(
                deviceId,
                Instant.now().toString(),
                bucketSeconds,
                level,
                mean,
                n,
                level,
                score,
                mean,
                std,
                minMag.let { if (it == Float.MAX_VALUE) null else it.toDouble() },
                maxMag.let { if (it == -Float.MAX_VALUE) null else it.toDouble() },
                energy,
                zc,
                orientation(lastX, lastY, lastZ),
                screenProvider(),
                battLevel,
                charging,
            )
        // Clearing happens after the report is built, so the next window starts from zero.
        resetWindow()
        return dto
    }

    private fun resetWindow() {
        residuals.clear()
        n = 0
        sumMag = 0.0
        sumMag2 = 0.0
        sumAxes = 0.0
        minMag = Float.MAX_VALUE
        maxMag = -Float.MAX_VALUE
    }

    private fun meanResidual(): Float = if (residuals.isEmpty()) 0f else residuals.sum() / residuals.size

    private fun zeroCrossings(meanR: Float): Int {
        if (residuals.size < 2) return 0
        var c = 0
        var prev = residuals[0] - meanR
        for (i in 1 until residuals.size) {
            val cur = residuals[i] - meanR
            // Zero counts as non-negative. For example, centred residuals -0.33, 0.67, -0.33 give
            // two crossings.
            if ((prev < 0f && cur >= 0f) || (prev >= 0f && cur < 0f)) c++
            prev = cur
        }
        return c
    }

    private fun activityLevel(score: Double): String =
        when {
            score < 0.05 -> "idle"
            score < 0.2 -> "low"
            score < 0.6 -> "active"
            else -> "very_active"
        }

    private fun orientation(
        x: Float,
        y: Float,
        z: Float,
    ): String {
        val ay = abs(y)
        val az = abs(z)
        return when {
            // A dominant z axis means the device is lying down, with positive z reported as flat
            // and negative as face_down. Otherwise a dominant y means upright.
            az > 8.0f -> if (z > 0) "flat" else "face_down"
            ay > 8.0f -> "upright"
            else -> "tilted"
        }
    }

    private fun batterySnapshot(): Pair<Int, Boolean>? {
        return try {
            val intent =
                appContext.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                ) ?: return null
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Missing extras default to -1 and produce no snapshot rather than a bogus percentage.
            if (scale <= 0 || level < 0) return null
            // Integer division: level 37 on scale 50 gives 74.
            val pct = (level * 100) / scale
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val charging =
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
            pct to charging
        } catch (_: Exception) {
            null
        }
    }

    // This holds "unknown" until the first non-empty drainBucket.
    private val _lastActivity = MutableStateFlow("unknown")
    val lastActivity: StateFlow<String> = _lastActivity
}
