/*
 * Shows the guardian's devices as a lazy list with add, rename and delete, all driven by
 * DevicesViewModel's single state. Adding takes two steps. First RenameDialog collects a name and
 * create runs. Then, once the reply sets state.created, PairingDialog shows the link and code
 * until dismissCreated clears it. Each row owns its own menu and dialog flags, and it reports
 * rename and delete through callbacks that reach the view model.
 */
package care.ily.app.ui.guardian

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import care.ily.app.R
import care.ily.app.data.remote.dto.CreateDeviceResponse
import care.ily.app.data.remote.dto.DeviceDto
import care.ily.app.ui.DevicesViewModel
import care.ily.app.ui.qr.rememberQrBitmap
import care.ily.app.ui.rememberContainer

/**
 * onOpenDevice receives a device id when its card is tapped; the caller does the navigation.
 */
@Composable
fun DevicesScreen(
    modifier: Modifier = Modifier,
    onOpenDevice: (String) -> Unit,
) {
    val vm: DevicesViewModel = viewModel(factory = DevicesViewModel.factory(rememberContainer()))
    val state by vm.state.collectAsStateWithLifecycle()
    // Visibility of the add dialog is plain remember, so the dialog closes on rotation.
    var showAdd by remember { mutableStateOf(false) }

    // Reloads on every resume, so returning from a device's detail screen shows its changes.
    LifecycleResumeEffect(Unit) {
        // load starts a fresh coroutine on each resume, and the first resume also serves as the
        // initial load.
        vm.load()
        // The last expression of the resume block must be the pause-or-dispose result, and
        // OwnerPauseOrDisposeEffect supplies it from this scope.
        OwnerPauseOrDisposeEffect(this)
    }

    Box(modifier) {
        Column(Modifier.fillMaxSize()) {
            // The banner sits above every branch, so an error shows alongside the spinner, the
            // empty text or the list.
            state.error?.let { ErrorBanner(it, onDismiss = vm::clearError) }
            when {
                // As in AlertsScreen, a reload with devices present keeps the list visible.
                state.loading && state.devices.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // The spinner shows only while no devices are held; otherwise the old rows
                        // stay visible during a reload.
                        CircularProgressIndicator()
                    }

                // Also reached after a failed first load, so the empty text then appears under the
                // error banner.
                state.devices.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Устройств пока нет.", modifier = Modifier.padding(24.dp))
                    }

                else -> {
                    val devices = state.devices
                    // Built from the same devices snapshot that sets count, so an index always
                    // falls inside the list.
                    val itemContent = DevicesItemsContent(devices, onOpenDevice, vm)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        // The bottom padding keeps the last row clear of the add button.
                        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 88.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys come from each device's id, so a row's remembered menu and dialog
                        // flags follow the device when the list changes. LazyColumn requires
                        // unique keys, so two devices with the same id would throw.
                        items(
                            count = devices.size,
                            key = DevicesItemsKeyProvider({ it.id }, devices),
                            contentType = DevicesItemsContentType(DevicesItemsNullKey, devices),
                            // Called through a lambda: the class lacks the erased Function4 bridge.
                            itemContent = { index -> itemContent(this, index) },
                        )
                    }
                }
            }
        }
        // Aligned in the outer Box, the button floats over the list at the bottom-right.
        ExtendedFloatingActionButton(
            onClick = { showAdd = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
        ) {
            Icon(Icons.Outlined.Add, contentDescription = null)
            Text("Добавить устройство")
        }
    }

    // Adding reuses RenameDialog with an empty starting value. Its blank check keeps empty names
    // out of create, and GuardianRepository trims the name.
    if (showAdd) {
        RenameDialog(
            name = "",
            onConfirm = { name ->
                showAdd = false
                vm.create(name)
            },
            onDismiss = { showAdd = false },
            title = "Новое устройство",
            confirm = "Добавить",
        )
    }
    // This sits outside the showAdd branch, so the pairing dialog appears after the add dialog
    // closes and stays through reloads until it is dismissed.
    state.created?.let { created -> PairingDialog(created, onDone = vm::dismissCreated) }
}

/**
 * One device card: status dot, name, optional model, status text and an overflow menu. The menu's
 * rename and delete open confirmation dialogs owned by this row.
 */
@Composable
fun DevicesItem(
    device: DeviceDto,
    onClick: () -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // The flags are MutableState objects, not delegated vars, so they can be handed to
    // DevicesItemMenuContent as holders.
    val menu = remember { mutableStateOf(false) }
    val showRename = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }

    // The whole card is the tap target for opening the device.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is primary when the device is online and outline when it is offline.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(
                        if (device.online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    ),
            )
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    device.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The model line is left out when the server sends none.
                device.model?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                DeviceStatusText(device)
            }
            Box {
                IconButton(onClick = { menu.value = true }) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = "Меню устройства")
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                    // Called through a lambda: the class lacks the erased Function3 bridge.
                    content = { DevicesItemMenuContent(menu, showRename, showDelete)(this) },
                )
            }
        }
    }

    // Prefilled with the current name. The dialog closes first, then the untrimmed text goes up,
    // and the view model trims it.
    if (showRename.value) {
        RenameDialog(
            name = device.name,
            onConfirm = { text ->
                showRename.value = false
                onRename(text)
            },
            onDismiss = { showRename.value = false },
        )
    }
    // The dialog closes before onDelete runs, and the list then drops the row without a reload.
    if (showDelete.value) {
        DeleteDialog(
            name = device.name,
            onConfirm = {
                showDelete.value = false
                onDelete()
            },
            onDismiss = { showDelete.value = false },
        )
    }
}

/** "в сети" / "не в сети", then the last-seen time as received, when there is one. */
@Composable
internal fun DeviceStatusText(device: DeviceDto) {
    // Online text uses the primary color, matching the card's dot.
    Text(
        if (device.online) "в сети" else "не в сети",
        style = MaterialTheme.typography.bodySmall,
        color = if (device.online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // lastSeenAt is shown exactly as received, with no date formatting.
    device.lastSeenAt?.let {
        Text(
            "был(а): $it",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// The error line, rename and delete dialogs below serve the device detail and login screens too.
@Composable
internal fun ErrorBanner(
    error: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so callers can add spacing outside the row's own
    // horizontal padding.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
        // Closing only calls onDismiss; clearing the message is the caller's job.
        TextButton(onClick = onDismiss) { Text("Закрыть") }
    }
}

/** Asks for a device name: a new device's, or a new one for a device (by default, renaming). */
@Composable
internal fun RenameDialog(
    name: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String = stringResource(R.string.common_rename),
    confirm: String = "Сохранить",
) {
    // Keyed on name, so if the incoming name changes while the dialog is open, the edit resets to
    // it. For example, a typed Дача is replaced when name goes from Кухня to Сад.
    var text by remember(name) { mutableStateOf(name) }
    // Confirm is disabled for empty or whitespace-only text, such as three spaces. Text with
    // spaces at its edges passes untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Название устройства") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Confirmation for removing a device. The name appears only in the message, and confirm is always
 * enabled.
 */
@Composable
internal fun DeleteDialog(
    name: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Удалить устройство?") },
        text = { Text("«$name» и его данные будут удалены.") },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.common_delete)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

// The pairing link as a QR for the dependent's phone. A tap outside does not close it: the token
// is not shown again later.
@Composable
private fun PairingDialog(
    created: CreateDeviceResponse,
    onDone: () -> Unit,
) {
    // Prefers the full pairing URL; without one, the QR encodes the bare pairing token.
    val link = created.pairUrl ?: created.pairingToken
    // The result of rememberQrBitmap is nullable. When it is null, the dialog still shows the text
    // lines.
    val qr = rememberQrBitmap(link)
    // Only outside taps are disabled. The back button still calls onDone through onDismissRequest.
    AlertDialog(
        onDismissRequest = onDone,
        properties = DialogProperties(dismissOnClickOutside = false),
        title = { Text("Устройство добавлено") },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Отсканируйте QR на телефоне подопечного")
                qr?.let {
                    Image(bitmap = it, contentDescription = "QR-код", modifier = Modifier.size(220.dp))
                }
                // The URL line appears only when the server sent one; the code line always
                // appears.
                created.pairUrl?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                Text("Код: ${created.pairingToken}", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Готово") } },
    )
}
