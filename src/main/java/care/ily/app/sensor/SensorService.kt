/*
 * Runs a foreground service that turns stored device credentials into a screen observer, fall
 * detector, sensor collector and MQTT publisher, then streams their output. onCreate must read all
 * three stored values or the service stops itself. onStartCommand promotes the service to
 * foreground and, once per instance, launches child coroutines on the shared scope: a presence
 * heartbeat, a loop draining one bucket every 10 seconds, and a merged screen and fall event
 * stream. The collector asks the screen observer for its current state and hands each sample to
 * the fall detector. onDestroy stops the components and then cancels the scope.
 */
package care.ily.app.sensor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import care.ily.app.IlyApplication
import care.ily.app.R
import care.ily.app.data.remote.dto.EventDto
import care.ily.app.net.MqttPublisher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge

/**
 * Foreground service (foregroundServiceType=specialUse).
 * Owns the MQTT connection, sensor collector, screen observer and presence.
 */
class SensorService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var publisher: MqttPublisher? = null
    private var collector: SensorCollector? = null
    private var screenObserver: ScreenObserver? = null
    private var fallDetector: FallDetector? = null
    /**
     * Guards against launching the loops a second time when the system delivers repeated start
     * commands to the same instance.
     */
    @Volatile private var started = false

    override fun onCreate() {
        super.onCreate()
        val container = (application as IlyApplication).container
        // Each runBlocking waits for the first value emitted by the store flow, so onCreate blocks
        // until all three values are read.
        val deviceId = runBlocking { container.tokenStore.deviceId.first() }
        val user = runBlocking { container.tokenStore.mqttUser.first() }
        val pass = runBlocking { container.tokenStore.mqttPass.first() }
        // If any value is missing, every component field stays null, so a later onStartCommand
        // also stops the service.
        if (deviceId == null || user == null || pass == null) {
            stopSelf(); return
        }
        screenObserver = ScreenObserver(applicationContext, deviceId)
        fallDetector = FallDetector(deviceId)
        // screenProvider yields the observer state's name in lowercase, or null before an observer
        // exists; onSample forwards each magnitude and timestamp to the fall detector.
        collector = SensorCollector(
            context = applicationContext,
            deviceId = deviceId,
            probe = container.sensorProbe,
            bucketSeconds = BUCKET_SECONDS,
            screenProvider = { screenObserver?.state()?.name?.lowercase() },
            onSample = { magnitude, timestamp -> fallDetector?.onSample(magnitude, timestamp) }
        )
        publisher = MqttPublisher(container.json, deviceId, user, pass)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion to foreground happens before the null checks, so it also runs on the paths
        // that then stop the service.
        startForegroundCompat()
        val c = collector ?: run { stopSelf(); return START_NOT_STICKY }
        val pub = publisher ?: run { stopSelf(); return START_NOT_STICKY }
        // A repeated start keeps the running loops and only reports START_STICKY again.
        if (started) return START_STICKY
        started = true
        val screen = screenObserver
        val fall = fallDetector

        scope.launch {
            // A failed connect is swallowed, and the loops still start because every publish is
            // wrapped in its own runCatching.
            runCatching { pub.connect() }
            c.start()
            screen?.start()

            // Presence heartbeat
            launch { while (isActive) { runCatching { pub.publishPresence() }; delay(60_000) } }

            // Bucket publisher loop
            launch {
                while (isActive) {
                    delay(BUCKET_INTERVAL_MS)
                    // A null bucket skips publishing for this tick, and the loop waits for the
                    // next interval.
                    val dto = c.drainBucket() ?: continue
                    runCatching { pub.publishBuckets(listOf(dto)) }
                }
            }

            // Event flow (screen + fall detections)
            val events: Flow<EventDto> = merge(
                screen?.events ?: emptyFlow(),
                fall?.events ?: emptyFlow()
            )
            // Each event is published as a one-element list, and a missing source contributes an
            // empty flow.
            launch { events.collect { runCatching { pub.publishEvents(listOf(it)) } } }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        started = false
        // Cleanup runs inside the scope, and cancelling the scope last also ends this coroutine.
        scope.launch {
            screenObserver?.stop()
            collector?.stop()
            runCatching { publisher?.disconnect() }
            scope.cancel()
        }
        super.onDestroy()
    }

    private fun startForegroundCompat() {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "Мониторинг активности", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("ily.care")
            .setContentText("Отслеживание активности включено")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .build()
        // On API 34 and above, the service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private companion object {
        const val CHANNEL = "ily_sensor"
        const val NOTIF_ID = 4242
        const val BUCKET_SECONDS = 10
        /**
         * With 10-second buckets, this gives 10,000 ms, so each drain matches one bucket length.
         */
        const val BUCKET_INTERVAL_MS = BUCKET_SECONDS * 1000L
    }
}
