package au.ixterio.vantage.data

/**
 * One service and its state.
 * failing = one of the alert states (down, timeout, error); unchecked = neither failing nor up.
 */
data class Service(
    val host: String,
    val label: String?,
    val state: String?,
    val url: String? = null,
    val ms: Double? = null,
    val external: Boolean? = null,
) {
    val failing: Boolean get() = state in listOf("down", "timeout", "error")
    /**
     * A null or unknown state counts as unchecked.
     */
    val unchecked: Boolean get() = !failing && state != "up"
    /**
     * Host "a", no label, external gives "a||x".
     */
    val id: String get() = "$host|${label ?: ""}|${if (external == true) "x" else ""}"
}
