package care.ily.app.ui.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Одна строка показаний: подпись оси и отформатированное значение. */
data class Metric(val label: String, val value: String)

/**
 * Диагностика: все датчики телефона; живые значения для тех, что читаются без разрешений.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val sm = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    var live by remember { mutableStateOf(LiveSensors(sm.getSensorList(Sensor.TYPE_ALL), emptyMap())) }

    DisposableEffect(sm) {
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                live = live.copy(values = live.values + (event.sensor to event.values.clone()))
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        live.sensors.filter { it.type in NO_PERMISSION_TYPES }
            .forEach { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        onDispose { sm.unregisterListener(listener) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Датчики") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(live.sensors) { sensor -> SensorCard(sensor, live.values[sensor]) }
        }
    }
}

@Composable
private fun SensorCard(sensor: Sensor, values: FloatArray?) {
    val display = sensorDisplay(sensor.type)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(display.icon, contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(display.typeName, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${sensor.name} · ${sensor.vendor}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (display.usedByApp) {
                    Text("используется", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            // No values yet: the sensor has not reported, or it needs a permission.
            values?.let { metricsFor(sensor.type, it, sensor.maximumRange) }?.forEach { m ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(m.label, fontFamily = FontFamily.Monospace)
                    Text("${m.value} ${display.unit}", fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
