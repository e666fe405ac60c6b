package au.ixterio.vantage.data

/** One project, with its nested tasks. */
data class StateProject(
    val id: Int, val name: String, val archived: Boolean, val momentum: String?,
    val elapsedMs: Double?, val msRecent: Double?, val lastShipped: Double?,
    val tasks: List<StateTask>,
)
