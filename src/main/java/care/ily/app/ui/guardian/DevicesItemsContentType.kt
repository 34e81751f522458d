package care.ily.app.ui.guardian

import care.ily.app.data.remote.dto.DeviceDto

/**
 * Per-item content-type provider, bound to one specific [contentType] lambda.
 */
internal class DevicesItemsContentType(
    private val contentType: (DeviceDto) -> Any?,
    private val items: List<DeviceDto>,
) : (Int) -> Any? {
    /**
     * Rows returning equal types may reuse each other's composition; the index must lie within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
