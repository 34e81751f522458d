package care.ily.app.ui.guardian

/**
 * Default content type for the devices list: every item has none.
 */
internal object DevicesItemsNullKey : (Any?) -> Nothing? {
    /**
     * Null for every row puts all rows in one content type, so any row may reuse another's
     * composition.
     */
    override fun invoke(item: Any?): Nothing? = null
}
