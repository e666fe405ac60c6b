/*
 * Holds one project's name and time tracked today, as built by today().
 */
package au.ixterio.vantage.data

data class TodayProj(val name: String, val todayMs: Double)
