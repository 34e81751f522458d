/*
 * Displays MonitoringViewModel's state and forwards user actions back to it; the screen holds no
 * state of its own. The switch and the disconnect button pass the current Context to the view
 * model. The switch position always follows state.monitoringOn, not the tap itself.
 */
package care.ily.app.ui.dependent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import care.ily.app.ui.rememberContainer
import java.util.Locale

/**
 * Экран привязанного телефона: датчики, живая величина движения, включение мониторинга и отвязка.
 */
@Composable
fun MonitoringScreen() {
    val vm: MonitoringViewModel = viewModel(factory = MonitoringViewModel.factory(rememberContainer()))
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so live
    // values pause in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Мониторинг", style = MaterialTheme.typography.titleLarge)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("Акселерометр", style = MaterialTheme.typography.titleMedium)
                // A null accelerometer shows the not-found text instead of the name and vendor.
                Text(state.accelerometer?.let { "${it.name} · ${it.vendor}" } ?: "Акселерометр не найден")
                // Locale.US keeps a dot as the decimal separator, and two decimals are kept:
                // 9.8066 prints as 9.81.
                Text("Движение: %.2f м/с²".format(Locale.US, state.liveMagnitude))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.monitoringOn) "Мониторинг включён" else "Мониторинг выключен",
                modifier = Modifier.weight(1f),
            )
            // If start does not set monitoringOn to true, the switch falls back to off with the
            // next state.
            Switch(
                checked = state.monitoringOn,
                onCheckedChange = { on -> if (on) vm.start(context) else vm.stop(context) },
            )
        }
        Text("Датчики (${state.availableSensors.size})", style = MaterialTheme.typography.titleMedium)
        // Lists every entry in availableSensors, one line each, with typeName before the name.
        state.availableSensors.forEach {
            Text("${it.typeName}: ${it.name}", style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(onClick = { vm.disconnect(context) }) { Text("Отвязать телефон") }
    }
}
