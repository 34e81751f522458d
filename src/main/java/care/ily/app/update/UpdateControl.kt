/*
 * Shows a button that opens an update dialog and starts an update check, then mirrors the update
 * manager's state flow in the dialog's text and buttons. The state is collected with lifecycle
 * awareness. Dialog buttons call check or download on the manager, and each state it then emits
 * recomposes the dialog. Whether the dialog is shown depends only on the local open flag. A
 * separate tap counter on the version line writes the devSensors flag to tokenStore.
 */
package care.ily.app.update

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import care.ily.app.BuildConfig
import care.ily.app.ui.rememberContainer
import kotlinx.coroutines.launch

/**
 * Кнопка «Проверить обновления» с диалогом: статус проверки, скачивание
 * с процентом, запуск установщика.
 */
@Composable
fun UpdateControl(modifier: Modifier = Modifier) {
    // The container supplies both updateManager and tokenStore, which are used below.
    val container = rememberContainer()
    val state by container.updateManager.state.collectAsStateWithLifecycle()
    // remember keeps open across recompositions but not across configuration changes, so a
    // rotation closes the dialog.
    var open by remember { mutableStateOf(false) }

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This reads false until the store emits, so taps are counted even before the stored value
    // arrives.
    val devSensors by container.tokenStore.devSensors
        .collectAsStateWithLifecycle(initialValue = false)
    // Counts taps on the version line. It returns to 0 once the seventh tap enables diagnostics.
    var taps by remember { mutableStateOf(0) }

    // The dialog opens and a check starts on the same click. Every check call in this file passes
    // fromUser = false.
    TextButton(
        onClick = {
            open = true
            container.updateManager.check(fromUser = false)
        },
        modifier = modifier,
    ) { Text("Проверить обновления") }

    // Nothing below is composed while the dialog is closed, but the check started by the button
    // keeps running in the manager.
    if (!open) return

    // These states both hide the close button and make outside taps and back presses do nothing,
    // so the dialog cannot be left mid-operation.
    val busy = state is UpdateManager.State.Downloading ||
        state is UpdateManager.State.Installing ||
        state is UpdateManager.State.Checking

    // The confirm button depends on the state. Available offers download(s.info), Checking re-runs
    // check, Idle and Error offer check, and UpToDate closes the dialog. Downloading and
    // Installing have no buttons, so the user waits until the manager emits another state.
    AlertDialog(
        onDismissRequest = { if (!busy) open = false },
        title = { Text("Обновления") },
        text = {
            Column {
                // 7 тапов по версии включают диагностику датчиков.
                Text(
                    "Текущая: ${BuildConfig.VERSION_NAME} (#${BuildConfig.VERSION_CODE})",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable {
                        // Once diagnostics are on, taps are ignored and neither count nor toast
                        // again.
                        if (devSensors) return@clickable
                        taps++
                        val left = 7 - taps
                        // Taps 1–3 give left 6–4 and show nothing. Taps 4, 5 and 6 show "Ещё 3",
                        // "Ещё 2" and "Ещё 1". Tap 7 gives left 0 and enables the flag.
                        when {
                            left <= 0 -> {
                                // The write runs in the composition's coroutine scope, so the
                                // toast below appears before the write finishes.
                                scope.launch { container.tokenStore.setDevSensors(true) }
                                taps = 0
                                Toast.makeText(
                                    ctx, "Диагностика датчиков включена",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                            left <= 3 -> Toast.makeText(
                                ctx, "Ещё $left", Toast.LENGTH_SHORT,
                            ).show()
                        }
                    },
                )
                Spacer(Modifier.height(12.dp))
                // Each state maps to exactly one body. The smart-cast s gives access to the info,
                // percent and message fields.
                when (val s = state) {
                    is UpdateManager.State.Idle -> Text("Нажмите «Проверить», чтобы узнать о новых версиях.")
                    is UpdateManager.State.Checking -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Проверка…")
                    }
                    is UpdateManager.State.UpToDate -> Text("Установлена последняя версия.")
                    is UpdateManager.State.Available -> Text(
                        "Доступна новая версия: ${s.info.versionName} (#${s.info.versionCode})",
                    )
                    is UpdateManager.State.Downloading -> {
                        // The percentage appears only as text. The bar below is called without a
                        // progress value, so it is indeterminate.
                        Text("Загрузка ${s.percent}%")
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    is UpdateManager.State.Installing -> Text("Запуск установки…")
                    is UpdateManager.State.Error -> Text(
                        s.message,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            when (val s = state) {
                is UpdateManager.State.Available -> TextButton(
                    onClick = { container.updateManager.download(s.info) },
                ) { Text("Скачать") }
                is UpdateManager.State.Checking -> TextButton(
                    onClick = { container.updateManager.check(fromUser = false) },
                ) { Text("Ещё раз") }
                is UpdateManager.State.UpToDate -> TextButton(
                    onClick = { open = false },
                ) { Text("Готово") }
                is UpdateManager.State.Idle, is UpdateManager.State.Error -> TextButton(
                    onClick = { container.updateManager.check(fromUser = false) },
                ) { Text("Проверить") }
                // В Downloading/Installing кнопки нет.
                else -> Unit
            }
        },
        dismissButton = {
            if (!busy) TextButton(onClick = { open = false }) { Text("Закрыть") }
        },
    )
}
