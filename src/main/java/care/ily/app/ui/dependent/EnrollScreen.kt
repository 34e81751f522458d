/*
 * All state is plain remember with no view model, so typed values and a shown error are lost on
 * rotation. Enrollment is a single suspend call on EnrollRepository. On success this screen does
 * nothing further; on failure the message appears above the button.
 */
package care.ily.app.ui.dependent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import care.ily.app.ui.rememberContainer
import care.ily.app.util.PendingPairing
import kotlinx.coroutines.launch

/**
 * Привязка этого телефона к опекуну: код (или ссылка) привязки и название устройства.
 * После привязки DependentRoot сам покажет MonitoringScreen.
 */
@Composable
fun EnrollScreen() {
    val container = rememberContainer()
    // The scope belongs to this composition, so leaving the screen cancels an enroll still in
    // flight.
    val scope = rememberCoroutineScope()
    // A token from a pairing link that opened the app fills the field once.
    var token by remember { mutableStateOf(PendingPairing.consume().orEmpty()) }
    var name by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Привязка телефона", style = MaterialTheme.typography.titleLarge)
        Text(
            "Введите код или ссылку привязки, которую показал опекун.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("Код или ссылка привязки") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Название устройства") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error is cleared when the next attempt starts.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading, the button is replaced by a spinner, which rules out a double submission.
        if (loading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = {
                    loading = true
                    error = null
                    scope.launch {
                        // token and name go through as typed, untrimmed. The button's isNotBlank
                        // check only rejects empty or all-whitespace input.
                        runCatching { container.enrollRepository.enroll(token, name) }
                            .onFailure { error = it.message ?: "Ошибка привязки" }
                        // Reached after success and after failure alike, since runCatching absorbs
                        // the exception.
                        loading = false
                    }
                },
                enabled = token.isNotBlank() && name.isNotBlank(),
            ) { Text("Привязать") }
        }
    }
}
