package au.ixterio.vantage.data

/** A running block: title, project and elapsed time. */
data class Running(val title: String?, val projectName: String?, val elapsedMs: Double?)
