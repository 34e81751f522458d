package care.ily.app.ui.guardian

import care.ily.app.data.remote.dto.DeviceDto

/**
 * Per-item key provider, bound to one specific [key] lambda.
 */
internal class DevicesItemsKeyProvider(
    private val key: (DeviceDto) -> String,
    private val items: List<DeviceDto>,
) : (Int) -> String {
    /**
     * The index must lie within items; duplicate keys make the lazy list throw.
     */
    override fun invoke(index: Int): String = key(items[index])
}
