/*
 * Chooses between login and the dashboard by collecting the container's guardian access token flow
 * as Compose state. A null value shows LoginScreen, and that includes the initial value before the
 * flow emits. Any other value shows a Scaffold with a title, UpdateControl and an alerts bell in
 * its top bar, over DevicesScreen. Both navigation callbacks are passed straight through to the
 * bell and the device list.
 */
package care.ily.app.ui.guardian

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import care.ily.app.R
import care.ily.app.ui.auth.LoginScreen
import care.ily.app.ui.rememberContainer
import care.ily.app.update.UpdateControl

/**
 * Guardian tab entry. Branches between the in-app login and the
 * authenticated dashboard on the cached guardian access token.
 */
@Composable
fun GuardianRoot(
    onOpenAlerts: () -> Unit,
    onOpenDevice: (deviceId: String) -> Unit,
) {
    val container = rememberContainer()
    // With initial = null, LoginScreen is composed until the store's first emission, even when a
    // token is already stored.
    val hasToken by container.tokenStore.guardianAccess.collectAsState(initial = null)
    if (hasToken == null) {
        LoginScreen()
    } else {
        GuardianDashboard(
            onOpenAlerts = onOpenAlerts,
            onOpenDevice = onOpenDevice,
        )
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GuardianDashboard(
    onOpenAlerts: () -> Unit,
    onOpenDevice: (deviceId: String) -> Unit,
) {
    // The content padding from the Scaffold is applied to DevicesScreen so the top bar does not
    // cover the list.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tab_guardian)) },
                actions = {
                    UpdateControl()
                    IconButton(onClick = onOpenAlerts) {
                        Icon(
                            painter = painterResource(R.drawable.ic_bell_24),
                            contentDescription = stringResource(R.string.tab_alerts),
                        )
                    }
                },
            )
        },
    ) { padding ->
        DevicesScreen(
            modifier = Modifier.fillMaxSize().padding(padding),
            onOpenDevice = onOpenDevice,
        )
    }
}
