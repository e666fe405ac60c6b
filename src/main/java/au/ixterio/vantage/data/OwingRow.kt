/*
 * One owed amount with its age, due days and overdue flag; hosted and dashboard default to null.
 */
package au.ixterio.vantage.data

data class OwingRow(
    val id: String,
    val who: String,
    val amount: Double,
    val raisedDaysAgo: Int,
    val dueInDays: Int?,
    val overdue: Boolean,
    val instalment: String?,
    val hosted: String? = null,
    val dashboard: String? = null
)
