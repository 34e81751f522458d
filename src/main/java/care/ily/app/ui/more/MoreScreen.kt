package care.ily.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import care.ily.app.ui.AuthViewModel
import care.ily.app.ui.Routes
import care.ily.app.ui.rememberContainer
import care.ily.app.update.UpdateControl

/**
 * Вкладка «Ещё»: обновления, диагностика датчиков (если включена) и выход.
 */
@Composable
fun MoreScreen(navController: NavController) {
    val container = rememberContainer()
    val vm: AuthViewModel = viewModel(factory = AuthViewModel.factory(container))
    val devSensors by container.tokenStore.devSensors.collectAsStateWithLifecycle(initialValue = false)

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Ещё", style = MaterialTheme.typography.titleLarge)
        UpdateControl()
        // Shown once 7 taps on the version in the update dialog turned diagnostics on.
        if (devSensors) {
            TextButton(onClick = { navController.navigate(Routes.SENSORS) }) { Text("Диагностика датчиков") }
        }
        // Device credentials stay, so this phone keeps its dependent role.
        Button(onClick = { vm.logoutGuardian() }) { Text("Выйти из аккаунта опекуна") }
        OutlinedButton(onClick = { vm.logoutAll() }) { Text("Выйти и стереть все данные") }
    }
}
