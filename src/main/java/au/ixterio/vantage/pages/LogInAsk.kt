package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The log-in ask: whether it is showing, and what to run once the user has logged in.
 * It starts out showing when VANTAGE_LOGIN_ASK is "1".
 */
object LogInAsk {
    var showing by mutableStateOf(System.getenv("VANTAGE_LOGIN_ASK") == "1")
        private set

    /** What to do once they are in. */
    private var then: (() -> Unit)? = null

    /**
     * Ask them to log in, and do [then] once they do.
     */
    fun ask(then: (() -> Unit)? = null) {
        // A later ask replaces any earlier pending action.
        this.then = then
        showing = true
    }

    /**
     * Drops the pending action without running it.
     */
    fun close() { then = null; showing = false }

    /** Close the ask, and carry on to what they asked for. */
    fun done() {
        val t = then
        // Cleared first, so an ask made from inside t survives.
        then = null
        showing = false
        t?.invoke()
    }
}
