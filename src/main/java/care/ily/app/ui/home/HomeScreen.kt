package care.ily.app.ui.home

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import care.ily.app.R
import care.ily.app.sensor.SensorReadout
import care.ily.app.ui.Routes
import care.ily.app.ui.landing.SensorHud
import care.ily.app.ui.theme.ActivityGraphBackground

/**
 * Главный экран: живой фон активности, показания датчиков телефона и переходы к ролям.
 */
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    var readout by remember { mutableStateOf(SensorReadout.UNAVAILABLE) }

    // Listens while Home is shown; without sensors the HUD keeps UNAVAILABLE.
    DisposableEffect(context) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val (x, y, z) = event.values
                readout = if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    SensorReadout.withAccel(readout, x, y, z)
                } else {
                    SensorReadout.withGyro(readout, x, y, z)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).forEach { type ->
            sm.getDefaultSensor(type)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        }
        onDispose { sm.unregisterListener(listener) }
    }

    Box(Modifier.fillMaxSize()) {
        ActivityGraphBackground()
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            SensorHud(readout)
            Button(onClick = { navController.openTab(Routes.GUARDIAN) }) { Text("Я опекун") }
            OutlinedButton(onClick = { navController.openTab(Routes.DEPENDENT) }) { Text("За мной") }
        }
    }
}

// Opens a role as its tab in MainBottomBar does, so the Home tab still comes back to Home.
private fun NavController.openTab(route: String) = navigate(route) {
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}
