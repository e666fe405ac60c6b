package au.ixterio.vantage.data

/** One task. */
data class StateTask(
    val id: Int, val title: String, val status: String?,
    val elapsedMs: Double?, val checked: Int?, val total: Int?,
    val archived: Boolean,
)
