/*
 * Holds the contains, starts and ends text of a number search plus optional counts; looked is null
 * unless given.
 */
package au.ixterio.vantage.net

class CloudNumberSearch(
    val contains: String?,
    val starts: String?,
    val ends: String?,
    val places: Int?,
    val of: Int?,
    val looked: Int? = null,
)
