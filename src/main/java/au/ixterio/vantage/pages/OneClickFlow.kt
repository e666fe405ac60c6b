package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf

import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.net.House

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Connect for the [BoxConnectors.oneClick] lot: open the authorise URL in the
 *  browser, then finish it in the background. */
object OneClickFlow {
    /** Providers mid-flow, keyed by [BoxConnectors] id: the authorise URL to
     *  walk back to, until the connector answers. */
    val waiting = mutableStateMapOf<String, String>()

    /** A flow that ended with a reason; cleared when it's worth another go. */
    val problems = mutableStateMapOf<String, String>()

    /** Scope owned by this object rather than a page, so a flow keeps running
     *  after the page that started it goes away. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Open [url] in the browser. */
    private fun open(url: String): Result<Unit> = try {
        // Desktop.browse throws where browsing is unsupported, and that throw comes back as a
        // failed Result instead.
        Desktop.getDesktop().browse(URI(url))
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /** [steps] is run for kinds outside [BoxConnectors.oneClick]; for the rest
     *  this starts the web sign-in and calls [done] once it finishes. */
    fun connect(kind: String, steps: () -> Unit, done: () -> Unit) {
        if (kind !in BoxConnectors.oneClick) {
            steps(); return
        }
        // Already mid-flow: reopen the page that's still waiting.
        val url = waiting[kind]
        if (url != null) {
            open(url); return
        }
        // A fresh attempt clears the last failure reason for this kind.
        problems.remove(kind)
        // Ask for a log-in first when there is no account behind the box.
        if (loggedOut) {
            // The flow starts only when the log-in prompt calls back.
            LogInAsk.ask { start(kind, done) }
            return
        }
        start(kind, done)
    }

    /** True when [House.on] is set and there is neither a session nor a skip. */
    internal val loggedOut: Boolean
        get() = House.on && DigiAccount.session == null && !DigiAccount.skip

    /** Begin the web flow and walk it to the end. [again] is whether a
     *  not-logged-in answer may ask for a log-in and retry once more. */
    internal fun start(kind: String, done: () -> Unit, again: Boolean = true) {
        scope.launch {
            when (val started = BoxConnectors.begin(kind)) {
                is BoxConnectors.Answer.Failed -> {
                    // This matches the exact failure wording. The retry happens once, with again
                    // set false, and only while still logged out.
                    if (again && started.message ==
                        BoxConnectors.LOG_IN_FIRST
                        && loggedOut
                    ) { LogInAsk.ask { start(kind, done, again = false) }; return@launch }
                    // Any other failure, or a second not-logged-in answer, is kept as the reason.
                    problems[kind] = started.message; return@launch
                }
                is BoxConnectors.Answer.Got -> {
                    val (url, ticket) = started.value
                    // Recorded before opening, so another Connect press reopens this URL rather
                    // than starting a second flow.
                    waiting[kind] = url
                    open(url)
                    // Poll for the result every two seconds, for up to fifteen minutes.
                    val deadline = System.currentTimeMillis() + 15 * 60_000L
                    // Removing kind from waiting elsewhere ends this loop at the next check.
                    // Fifteen minutes at two-second steps allows about 450 polls.
                    while (System.currentTimeMillis() < deadline && kind in waiting) {
                        delay(2_000)
                        when (val f = BoxConnectors.finish(kind, ticket)) {
                            null -> {} // still in your hands
                            is BoxConnectors.Answer.Got -> { waiting.remove(kind); done(); return@launch }
                            is BoxConnectors.Answer.Failed -> {
                                waiting.remove(kind); problems[kind] = f.message; return@launch
                            }
                        }
                    }
                    // Report a timeout only if nothing else cleared the flow first.
                    if (waiting.remove(kind) != null) {
                        problems[kind] = BoxConnectors.words("sign-in-expired", kind)
                    }
                }
            }
        }
    }
}
