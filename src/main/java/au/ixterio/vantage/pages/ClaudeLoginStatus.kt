/*
 * Immutable sign-in status; every field defaults to false or null, so a no-argument instance has
 * all flags off and no expiry.
 */
package au.ixterio.vantage.pages

data class ClaudeLoginStatus(
    val signedIn: Boolean = false,
    val yearLong: Boolean = false,
    val expiresAt: Double? = null,
    val daysLeft: Int? = null,
    val needsSignIn: Boolean = false,
    val refused: Boolean = false,
    val pending: Boolean = false,
    val restarting: Boolean = false,
    val upgrade: Boolean = false,
)
