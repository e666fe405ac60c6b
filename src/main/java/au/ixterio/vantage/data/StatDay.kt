package au.ixterio.vantage.data

/** Tracked milliseconds for one day. */
data class StatDay(val day: Double, val ms: Double?)
