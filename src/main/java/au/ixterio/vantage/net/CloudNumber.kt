/*
 * Holds one number with its type, state and city, and its monthly and setup charges; atCost is
 * false unless given.
 */
package au.ixterio.vantage.net

class CloudNumber(
    val number: String,
    val type: String?,
    val state: String?,
    val city: String?,
    val monthly: Double,
    val setup: Double,
    val atCost: Boolean = false,
)
