package au.ixterio.vantage.ui

import au.ixterio.vantage.theme.AppSettings

/** One answer to the calm question: motion is quieted when it is held
    still or when the in-app calm setting is on. */
object Motion {
    /** Set when motion should stay still. */
    var still = false

    /** The setter in the call form the start uses. */
    @JvmName("holdStill")
    fun setStill(v: Boolean) {
        still = v
    }
    /**
     * Recomputed on every read, so a change to either flag applies at once.
     */
    val calm get() = still || AppSettings.calm
}
