package care.ily.app.ui.dependent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import care.ily.app.ui.rememberContainer

/**
 * Dependent-phone stage switch. If no device id is stored, the phone
 * has not been enrolled yet and we show the enrollment screen. Once a
 * device id is present we show the monitoring screen.
 */
@Composable
fun DependentRoot() {
    val container = rememberContainer()
    // Until the flow first emits, the value is null, so EnrollScreen shows even on an enrolled
    // phone.
    val deviceId = container.tokenStore.deviceId.collectAsState(initial = null).value

    if (deviceId == null) EnrollScreen() else MonitoringScreen()
}
