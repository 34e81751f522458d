/*
 * Restarts the sensor foreground service after boot, but only when the token store already holds a
 * device id. The read blocks the receiver until the flow yields its first value.
 */
package care.ily.app.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import care.ily.app.IlyApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val app = context.applicationContext as IlyApplication
        val enrolled = runBlocking { app.container.tokenStore.deviceId.first() }
        if (enrolled != null) {
            // Any exception from starting the service is swallowed, so boot handling never throws.
            runCatching { ContextCompat.startForegroundService(context, Intent(context, SensorService::class.java)) }
        }
    }
}
