package au.ixterio.vantage.pages

// A planned outgoing message and its current state.
class Planned(
    val id: String, val to: String, val name: String?, val reason: String,
    val source: String, val by: String?, val status: String, val notBefore: Double?,
    val priority: String?, val lastError: String?
) {
    /**
     * A null name falls back to spoken(to), so there is always something to show.
     */
    val who: String get() = this.name ?: spoken(this.to)

    // Why this one was planned, in a short plain phrase, picked by its source.
    val why: String get() = when (this.source) {
        "agent" -> "Asked by " + (this.by ?: "an agent")
        "form" -> "Sent the website form"
        "waiting" -> "Waiting on a reply"
        else -> "You asked"
    }
}
