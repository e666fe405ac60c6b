package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxWatch

/** Has BoxWatch look at the Box again. */
internal suspend fun boxRefusedWatchLook() {
    // Exceptions from the look reach the caller; nothing is caught here.
    BoxWatch.look()
}
