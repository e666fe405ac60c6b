package au.ixterio.vantage.pages

/** Thinking summary for a turn: seconds spent, its notes and an optional level. */
data class Thinking(val secs: Int, val notes: List<String>, val level: String? = null)
