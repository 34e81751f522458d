package care.ily.app.ui

/** Top-level navigation destinations. */
object Routes {
    const val HOME = "home"
    const val GUARDIAN = "guardian"   // Я опекун
    const val DEPENDENT = "dependent" // За мной
    const val MORE = "more"           // Ещё
    const val SENSORS = "sensors"
    const val ALERTS = "alerts"
    const val DEVICE_DETAIL = "devices/{id}"

    /**
     * deviceDetail("42") yields "devices/42", which fills the {id} slot of DEVICE_DETAIL.
     */
    fun deviceDetail(id: String) = "devices/$id"

    /** Routes that are the 4 bottom tabs. */
    private val TABS = setOf(HOME, GUARDIAN, DEPENDENT, MORE)

    /**
     * A null route is never a tab.
     */
    fun isTab(route: String?) = route in TABS
}
