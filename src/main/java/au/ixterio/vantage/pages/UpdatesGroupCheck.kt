/*
 * Runs a check on the given Updates, then clears its later flag.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.update.Updates

suspend fun checkUpdatesLater(u: Updates) {
    u.check()
    // This is reached only after check returns; if check throws, later stays unchanged.
    u.later = false
}
