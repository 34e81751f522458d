package care.ily.app.ui.guardian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import care.ily.app.data.remote.dto.DeviceDto
import care.ily.app.ui.DevicesViewModel

/**
 * Per-item content builder, bound to one (items, onOpenDevice, vm)
 * tuple. Opening, renaming and deleting all act on the row's device id.
 */
internal class DevicesItemsContent(
    private val items: List<DeviceDto>,
    private val onOpenDevice: (String) -> Unit,
    private val vm: DevicesViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list, so the list's item count must come from this same
        // items list.
        val dto = items[index]
        // Each callback captures this row's id rather than the index, so the action targets the
        // device that was shown.
        DevicesItem(
            device =
                dto,
            onClick =
                { onOpenDevice(dto.id) },
            onRename =
                { name -> vm.rename(dto.id, name) },
            onDelete =
                { vm.delete(dto.id) },
        )
    }
}
