/*
 * Shows a list of alerts inside a scaffold whose top bar returns through the supplied callback.
 * AlertsScreen gets its view model from the container, collects its state with lifecycle
 * awareness, opens the container's web socket while it is in composition, and calls load once. It
 * then shows one of three views: a spinner, an empty-state message or a keyed list of cards. Each
 * card takes its colour and title from severity, and alerts in the "open" state get a button that
 * passes the alert id to the view model's ack.
 */
package care.ily.app.ui.guardian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import care.ily.app.data.remote.dto.AlertDto
import care.ily.app.ui.AlertsViewModel
import care.ily.app.ui.rememberContainer
import care.ily.app.ui.theme.AlertCritical
import care.ily.app.ui.theme.AlertWarn

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsRoute(onBack: () -> Unit) {
    // The scaffold's inner padding is passed to AlertsScreen so the content is not drawn under the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Оповещения") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
            )
        },
        content = { padding -> AlertsScreen(Modifier.padding(padding)) },
    )
}

@Composable
fun AlertsScreen(modifier: Modifier = Modifier) {
    val container = rememberContainer()
    val vm: AlertsViewModel = viewModel(factory = AlertsViewModel.factory(container))
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keep the live alert socket open while this screen is shown.
    DisposableEffect(Unit) {
        // Because the effect is keyed on Unit, connect runs once when the screen enters
        // composition and disconnect once when it leaves, not on every recomposition.
        container.webSocket.connect()
        onDispose { container.webSocket.disconnect() }
    }

    // Keyed on Unit, so load runs once per entry into composition; leaving and returning runs it
    // again.
    LaunchedEffect(Unit) { vm.load() }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        when {
            // The spinner shows only while loading with nothing to display, so a reload keeps an
            // existing list on screen.
            state.loading && state.alerts.isEmpty() ->
                CircularProgressIndicator(Modifier.align(Alignment.Center))

            // Reached only when the list is empty and loading is false.
            state.alerts.isEmpty() ->
                Text(
                    "Тревог нет.",
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id keeps each item's composition state tied to its alert when the list
                // changes; LazyColumn throws if two alerts share an id.
                items(state.alerts, key = { it.id }) { alert ->
                    AlertItem(alert) { vm.ack(alert.id) }
                }
            }
        }
    }
}

@Composable
private fun AlertItem(
    alert: AlertDto,
    onAck: () -> Unit,
) {
    // Any other severity string, including a different letter case, falls back to the theme's
    // primary colour.
    val color = when (alert.severity) {
        "critical" -> AlertCritical
        "warning" -> AlertWarn
        else -> MaterialTheme.colorScheme.primary
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(color),
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.fillMaxWidth()) {
                Text(
                    text = when (alert.severity) {
                        "critical" -> "Критическая тревога"
                        "warning" -> "Внимание"
                        else -> "Уведомление"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // take(8) keeps at most eight characters, so "abcdef1234" shows as "abcdef12…";
                // the ellipsis is appended even when the id is eight characters or shorter.
                Text(
                    "Устройство ${alert.deviceId.take(8)}…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    alert.createdAt,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only the exact string "open" shows the button; every other state, including
                // unknown ones, is labelled as confirmed.
                if (alert.state == "open") {
                    TextButton(onClick = onAck) { Text("Подтвердить") }
                } else {
                    Text(
                        "Подтверждено",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
