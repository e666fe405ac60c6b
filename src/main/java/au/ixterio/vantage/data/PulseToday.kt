package au.ixterio.vantage.data

/** Snapshot of today: tracked time, the running block, projects and done count. */
data class PulseToday(
    val trackedTodayMs: Double?,
    val running: Running?,
    val projects: List<TodayProj>,
    val doneToday: Int?,
)
