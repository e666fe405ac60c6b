package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.PageStack
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Claude sign-in state for the AI account's box.
 *
 * Samples (dev): VANTAGE_CLAUDE_LOGIN=upgrade|ok|soon sets a fixed status; any
 * other value gives a signed-out status, and =page, =code or =done also open
 * the sign-in page once.
 */
object ClaudeLogin {
    var status: ClaudeLoginStatus? by mutableStateOf(null)

    val sample: String? = System.getenv("VANTAGE_CLAUDE_LOGIN")
    private var samplePageShown = false

    /** Whether the backend names the account and the box; off in this build. */
    private const val namesBackend = false

    val account: String get() = if (namesBackend) "your AI account" else "your AI account"
    val serviceCapitalised: String get() = if (namesBackend) "Your AI account" else "Your AI account"
    val home: String get() = if (namesBackend) "your box" else "your box"

    /** Whether the sign-in is watched for this business (always with a sample). */
    fun watches(b: Business): Boolean = (House.on && !b.isBox) || sample != null

    /** Refreshes every 60 seconds while the coroutine is active. */
    suspend fun watch() {
        sample?.let {
            // Nine days ahead in epoch milliseconds (9 × 86,400,000 = 777,600,000 ms), matching
            // daysLeft = 9 in the "soon" sample.
            val soon = (System.currentTimeMillis() + 9 * 86_400_000L).toDouble()
            status = when (it) {
                "upgrade" -> ClaudeLoginStatus(needsSignIn = true, upgrade = true)
                "ok" -> ClaudeLoginStatus(signedIn = true, yearLong = true, daysLeft = 300)
                "soon" -> ClaudeLoginStatus(signedIn = true, yearLong = true, expiresAt = soon, daysLeft = 9, needsSignIn = true)
                else -> ClaudeLoginStatus(needsSignIn = true, refused = true)
            }
            // The page samples open the sign-in page once.
            if (it in listOf("page", "code", "done") && !samplePageShown) {
                // Set before open() so a later call to watch() does not push the page again.
                samplePageShown = true
                open()
            }
            // A sample status is fixed, so the refresh loop never runs.
            return
        }
        while (currentCoroutineContext().isActive) {
            refresh()
            delay(60_000)
        }
    }

    suspend fun refresh() {
        // Keeps a sample status from being replaced by the backend's.
        if (sample != null) return
        // Any failure, network or parsing, sets status to null rather than keeping the last
        // status.
        status = runCatching {
            val j = AgentsApi.get("claude-login").obj
            ClaudeLoginStatus(
                j.bool("signedIn") ?: false,
                j.bool("yearLong") ?: false,
                j.dbl("expiresAt"),
                j.int_("daysLeft"),
                j.bool("needsSignIn") ?: false,
                j.bool("refused") ?: false,
                j.bool("pending") ?: false,
                j.bool("restarting") ?: false,
                j.bool("upgrade") ?: false
            )
        }.getOrNull()
    }

    fun open(back: String = "Agents") {
        PageStack.push(back) { ClaudeLoginPage() }
    }

    /** Starts the sign-in and returns the URL of its page. */
    suspend fun begin(): String {
        if (sample != null) return "https://claude.com/cai/oauth/authorize"
        val u = AgentsApi.request("POST", "claude-login/begin", buildJsonObject {}, 60L).obj.str("url")
        // Only a URL that parses as a URI is returned; a missing or unparsable one falls through
        // to the error.
        u?.let { if (runCatching { URI(it) }.isSuccess) return u }
        throw HttpError(0, "$serviceCapitalised's sign-in page did not come up. Try again.")
    }

    /** Sends the sign-in code, then refreshes the status. */
    suspend fun finish(code: String): Finished {
        if (sample != null) {
            // One year ahead: 365 × 86,400,000 = 31,536,000,000 ms.
            val year = (System.currentTimeMillis() + 365 * 86_400_000L).toDouble()
            return Finished(ok = true, expiresAt = year, restart = "done")
        }
        val j = AgentsApi.request("POST", "claude-login/finish", buildJsonObject { put("code", code) }, 180L).obj
        // Refreshes before returning so status already shows the new sign-in; a refresh failure
        // only nulls status.
        refresh()
        return Finished(j.bool("ok"), j.dbl("expiresAt"), j.str("restart"))
    }

    fun cancel() {
        if (sample != null) return
        // Runs without suspending the caller; errors from the cancel request are ignored.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { AgentsApi.request("POST", "claude-login/cancel", buildJsonObject {}) }
        }
    }

    /**
     * Every field is nullable because each comes from the response with no default.
     */
    class Finished(val ok: Boolean?, val expiresAt: Double?, val restart: String?)
}
