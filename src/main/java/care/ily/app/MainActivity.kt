/*
 * Entry activity that reads a pairing token from a deep link, starts the foreground SensorService
 * when a device id is already stored, and shows the Compose UI. Links that arrive while the
 * activity is alive go through onNewIntent to the same parser. The token is only stored in
 * PendingPairing; this activity does not use it further.
 */
package care.ily.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import care.ily.app.sensor.SensorService
import care.ily.app.util.PendingPairing
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        handlePairLink(intent) // если открыли через глубокую ссылку на старте
        startMonitoringIfEnrolled()
        setContent { IlyApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this link rather than the
        // launching one.
        setIntent(intent)
        handlePairLink(intent)
    }

    // Поднимаем прослушивание, если устройство привязано.
    private fun startMonitoringIfEnrolled() {
        lifecycleScope.launch {
            val container = application.container
            // first() reads the stored id once; a null id means the device is not enrolled, so no
            // service starts.
            if (container.tokenStore.deviceId.first() != null) {
                ContextCompat.startForegroundService(
                    this@MainActivity,
                    Intent(this@MainActivity, SensorService::class.java),
                )
            }
        }
    }

    // Ссылка привязки вида <host>/pair?t=<token>: сохраняем токен до привязки.
    private fun handlePairLink(intent: Intent?) {
        val uri: Uri = intent?.data ?: return
        // The host check matches any host ending in this suffix, while the path must match
        // exactly.
        if (uri.host?.endsWith("pairing.example") == true && uri.path == "/pair") {
            // If the link has no t parameter, any token stored earlier is kept unchanged.
            uri.getQueryParameter("t")?.let { PendingPairing.token = it }
        }
    }
}
