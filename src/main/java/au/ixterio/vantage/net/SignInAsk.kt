package au.ixterio.vantage.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Asks whether a pending sign-in to the cloud account may continue, and sends the answer back.
 */
object SignInAsk {

    /** Stand-in request shown in sample mode. Declared first because [showing] starts from it. */
    val sampleRequest = CloudWaiting(
        id = "sample-approve",
        hostname = "iphone",
        transport = null,
        nums = listOf("12", "47", "83"),
    )

    /** What is on screen, or null. */
    var showing by mutableStateOf<CloudWaiting?>(if (Cloud.step == "cloud-approve") sampleRequest else null)
        private set

    /** Waiting on the answer. The sheet will not offer a second tap while it answers. */
    var busy by mutableStateOf(false)
        internal set

    /** Last result message and whether it reports a problem; clears itself after a few seconds. */
    var note by mutableStateOf<Pair<String, Boolean>?>(null)
        internal set

    /** Ids already answered or dismissed; skipped when polling. */
    private val done = mutableSetOf<String>()

    /** True when the cloud account is ready and there is a session, or sample mode is on. */
    val on: Boolean
        get() = CloudAccount.phase == CloudAccount.Phase.Ready && (Cloud.sample || DigiAccount.session != null)

    /** One poll. A failed fetch keeps what is showing unless it has expired. */
    suspend fun poll() {
        val set = if (Cloud.sample) {
            if (Cloud.step == "cloud-approve") listOf(sampleRequest) else emptyList()
        } else {
            CloudAccount.pendingSignIns()
        }
        // Checked after the fetch because an answer may have started while it was suspended, and
        // what is showing must not change while one is in flight.
        if (busy) return
        val current = showing
        if (set == null) {
            if (current?.expired == true) showing = null
            return
        }
        val alive = set.filter { it.id !in done }
        // Keeps the current request if it is still pending, otherwise the first one left. An empty
        // list clears the sheet.
        showing = alive.find { it.id == current?.id } ?: alive.firstOrNull()
    }

    /** Dismisses the open request without answering. True if one was open. */
    fun close(): Boolean {
        val w = showing ?: return false
        if (!busy) {
            done += w.id
            showing = null
        }
        return true
    }

    /** Sends the answer for [w] if it is the request on screen and no other answer is in flight. */
    fun answer(scope: CoroutineScope, w: CloudWaiting, allow: Boolean, pick: String?) {
        if (busy || showing?.id != w.id) return
        // Marked done before sending, so a later poll never brings it back, even if the answer
        // fails.
        done += w.id
        busy = true
        showing = null
        scope.launch {
            val bad = try {
                CloudAccount.answer(w.id, allow, pick)
            } finally {
                // Cleared even if the call throws, so the sheet cannot stay stuck.
                busy = false
            }
            say(scope, bad ?: if (allow) "Signed in." else "Turned away.", bad != null)
        }
    }

    internal fun say(scope: CoroutineScope, words: String, bad: Boolean) {
        val tag = words to bad
        note = tag
        // The identity check stops an older timer from clearing a newer note. Problems stay 6 s,
        // others 3.5 s.
        scope.launch { delay(if (bad) 6_000 else 3_500); if (note === tag) note = null }
    }

    /** Drops what is showing unless an answer is in flight, and forgets dismissed ids. */
    fun clear() {
        if (!busy) showing = null
        // Dismissed requests may show again on the next poll.
        done.clear()
    }
}
