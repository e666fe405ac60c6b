package au.ixterio.vantage.pages

/**
 * A summary of one live call. [number] and [who] may be null.
 */
class LiveSummary(
    val id: String,
    val number: String?,
    val who: String?,
    val direction: String,
    val startedAt: Double,
) {
    /** Their name if known, else their number as spoken, else "Someone". */
    val name: String get() = who ?: number?.let { spoken(it) } ?: "Someone"
}
