/*
 * Holds the signed-in session as Compose state and keeps it in step with account.json: every
 * sign-in path ends in keep, which reads tokens from the reply and calls save, and every sign-out
 * ends in end. All requests go through call, which turns HTTP outcomes into Failure words to show,
 * or into Refusal on the refresh path. accessToken is how other code gets a usable token; it
 * renews under a Mutex so concurrent callers share one renewal. A refused renewal signs out, while
 * an unreachable service leaves the session in place.
 */
package au.ixterio.vantage.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The account session with the account service at [Cloud.site]: sign-up, sign-in (password,
 * emailed code, Google or Apple in the browser), a forgotten password, renewal and log-out.
 * The session is kept in account.json, whose userId BoxShelf reads.
 */
object DigiAccount {
    /** A refusal or problem, in words to show. */
    class Failure(message: String) : Exception(message)

    /** One signed-in session; [expiresAt] is epoch millis. */
    class Session(
        val userId: String,
        val email: String?,
        val access: String,
        val refresh: String,
        val expiresAt: Long,
    )

    /**
     * Shown whenever no HTTP reply arrives at all, whatever the underlying error.
     */
    private const val OFFLINE = "Can't reach your account just now. Check the internet, then try again."
    private const val ENDED = "Your login has ended. Log in again."

    private val file get() = Files.dir.resolve("account.json")

    /**
     * Read from disk once when the object first loads; after that only save and end change it, and
     * Compose readers recompose on each change.
     */
    var session by mutableStateOf(read())
        private set

    /** Set while a recovery code signs in, until the new password is chosen. */
    var choosingPassword by mutableStateOf(false)

    /** Signed in. */
    val signedIn: Boolean get() = session != null

    /** Signed in and not still choosing a new password: the account is open. */
    val open: Boolean get() = session != null && !choosingPassword

    /** VANTAGE_ACCOUNT=skip: boxes are used without an account. */
    val skip: Boolean get() = System.getenv("VANTAGE_ACCOUNT") == "skip"

    /**
     * Serialises renewals so that two callers never send the same refresh token at once.
     */
    private val renewing = Mutex()

    /** The access token, renewed first when it ends within a minute. Throws when signed out. */
    suspend fun accessToken(): String {
        val s = session ?: throw Failure("Log in first.")
        // Example: 90 000 ms left returns the token as is, 30 000 ms left renews first; a session
        // read with expires_at 0 renews on its first use.
        if (s.expiresAt - System.currentTimeMillis() > 60_000) return s.access
        renewNow()
        return session?.access ?: throw Failure(ENDED)
    }

    /** Trade the refresh token for a new session. A refusal signs out; no reply keeps the session. */
    suspend fun renewNow() {
        // The session is captured before waiting on the lock, so renew can tell whether another
        // caller already replaced it.
        val asked = session
        renewing.withLock { renew(asked) }
    }

    /** Renews [asked] unless another call renewed it while this one waited. */
    private suspend fun renew(asked: Session?) {
        val s = session ?: throw Failure("Log in first.")
        // Example: two calls start with session A; the first swaps in B, the second sees B !== A
        // and returns, so B's token is used and the refresh token isn't spent twice.
        if (asked != null && s !== asked) return
        val r = try {
            call("POST", "v1/auth/refresh", buildJsonObject { put("refresh_token", s.refresh) })
        } catch (e: Refusal) {
            // Only a Refusal ends the session; an offline Failure from call passes through with
            // the session untouched.
            end()
            throw Failure(ENDED)
        }
        // The refresh reply may lack the user, so the current user id and email fill in.
        keep(r, s.userId, s.email)
    }

    /** Take a session that another sign-in handed over (a trusted device's approval). */
    suspend fun adopt(access: String, refresh: String, expiresIn: Double?) {
        val known = session
        // The user is the one signed in, else the one the new token belongs to.
        val user = if (known != null) null else runCatching { call("GET", "v1/auth/user", token = access) }.getOrNull()
        // No user id from either source: nothing is saved and the handover is dropped.
        val userId = known?.userId ?: str(o(user, "user"), "id") ?: return
        save(Session(userId, known?.email ?: str(o(user, "user"), "email"), access, refresh, until(expiresIn)))
    }

    /** On opening the window: a session near its end is renewed, and one the service refuses ends. */
    suspend fun checkOnOpening() {
        if (session == null) return
        try {
            // A refused session was already ended inside renew before its Failure arrives here, so
            // only the offline case keeps a session.
            accessToken()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Offline: the session is kept and tried again on the next call.
        }
    }

    /** Tie the open box to the signed-in account: a box whose connection names no account is claimed. */
    suspend fun linkOpenBox() {
        val s = session ?: return
        val f = BoxShelf.open.resolve("connection.json")
        if (BoxConnection.read(f) == null) return
        // An existing account link is never overwritten; only a missing one is filled with this
        // user's id.
        if (BoxConnection.accountIn(f) == null) BoxConnection.claim(f, s.userId)
    }

    suspend fun logIn(email: String, password: String) {
        val r = call("POST", "v1/auth/login", buildJsonObject { put("email", email); put("password", password) })
        keep(r)
    }

    /** Sign in with "google" or "apple": the provider's page opens in the browser, and the
     *  session arrives once the person finishes there. */
    suspend fun logIn(provider: String) {
        // The provider is URL-encoded into the path, so a slash in it stays inside one segment.
        val r = call("POST", "v1/auth/provider/" + URLEncoder.encode(provider, Charsets.UTF_8))
        val url = str(r, "url") ?: throw Failure("That way to log in isn't available just now.")
        val ticket = str(r, "ticket") ?: throw Failure("That way to log in isn't available just now.")
        // Checked first because Desktop.browse throws where the browse action isn't supported.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            throw Failure("This computer can't open a browser. Log in with your email instead.")
        Desktop.getDesktop().browse(URI(url))
        // Five minutes to finish in the browser, asked every two seconds.
        repeat(150) {
            delay(2_000)
            val w = call("POST", "v1/auth/ticket", buildJsonObject { put("ticket", ticket) })
            // Any status other than "waiting" ends the polling; keep saves its tokens, or throws
            // Failure when the reply carries none. An offline Failure on any poll also ends the
            // wait at once.
            if (str(w, "status") != "waiting") { keep(w); return }
        }
        throw Failure("That took too long. Try again.")
    }

    /** A new account. When the service wants the address confirmed first, no session comes back
     *  and the emailed sign-up code is verified next. */
    suspend fun signUp(email: String, password: String) {
        val r = call("POST", "v1/auth/signup", buildJsonObject { put("email", email); put("password", password) })
        // Checks the same two places keep reads; when neither holds an access token, no session is
        // saved.
        if (str(o(r, "session") ?: r, "access_token") != null) keep(r)
    }

    /** Email a six-digit code that signs in. */
    suspend fun sendCode(email: String) = code("v1/auth/code", email)

    /** Email a code that lets a new password be chosen. */
    suspend fun sendReset(email: String) = code("v1/auth/reset", email)

    /** Email the sign-up confirmation code again. */
    suspend fun resendSignup(email: String) = code("v1/auth/resend", email)

    private suspend fun code(path: String, email: String) {
        call("POST", path, buildJsonObject { put("email", email) })
    }

    /** Check an emailed code of [type] "signup", "recovery" or "email"; a right one signs in. */
    suspend fun verify(email: String, code: String, type: String) {
        val r = call("POST", "v1/auth/verify", buildJsonObject {
            put("email", email); put("code", code.trim()); put("type", type)
        })
        keep(r)
    }

    /** Choose a new password for the signed-in account. */
    suspend fun setPassword(password: String) {
        call("POST", "v1/auth/password", buildJsonObject { put("password", password) }, accessToken())
        // Cleared only after the service accepted the password; a thrown Failure leaves the
        // account still choosing.
        choosingPassword = false
    }

    /** Log out here and with the service; the session ends here even when the service can't be reached. */
    suspend fun logOut() {
        val s = session ?: return
        try {
            // Sent with the stored access token as it is, without renewing it first.
            call("POST", "v1/auth/logout", buildJsonObject { put("refresh_token", s.refresh) }, s.access)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Ended here either way.
        }
        end()
    }

    /** The service said no: the session it was asked about is over. */
    private class Refusal(message: String) : Exception(message)

    /**
     * One call to the account service. A refusal (400 to 499) throws [Failure] with the
     * service's words; a 401 on renewal throws [Refusal]; no reply throws [Failure] offline.
     */
    private suspend fun call(method: String, path: String, body: JsonObject? = null, token: String? = null): JsonObject {
        val headers = mutableMapOf<String, String>()
        token?.let { headers["Authorization"] = "Bearer $it" }
        if (body != null) headers["Content-Type"] = "application/json"
        val (status, raw) = try {
            // Http.send gives a status and the raw body; any thrown error other than cancellation
            // means no reply and becomes the offline Failure.
            Http.send(method, Cloud.site + path, headers, body?.toString()?.encodeToByteArray(), 30L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw Failure(OFFLINE)
        }
        val reply = runCatching { Json.parseToJsonElement(raw.decodeToString()).obj }.getOrNull()
        /**
         * A 2xx with an empty or non-JSON body still succeeds, as an empty object.
         */
        if (status in 200..299) return reply ?: JsonObject(emptyMap())
        /**
         * The service's own error.message is preferred; otherwise the status is shown, e.g. 503
         * gives "That didn't work (503). Try again."
         */
        val words = str(o(reply, "error"), "message") ?: "That didn't work ($status). Try again."
        /**
         * Any 400 to 499 on the refresh path is a Refusal, which renew answers by signing out; a
         * 5xx there stays an ordinary Failure and keeps the session.
         */
        if (path == "v1/auth/refresh" && status in 400..499) throw Refusal(words)
        throw Failure(words)
    }

    /** Keep the session a reply carries, {access_token, refresh_token, expires_in, user:{id, email}},
     *  at its top or under "session". */
    private fun keep(r: JsonObject, userId: String? = null, email: String? = null) {
        val s = o(r, "session") ?: r
        val user = o(s, "user")
        // The user id in the reply wins; the passed id fills in only when the reply has none.
        // Example: expires_in 1800 gives now plus 1 800 000 ms.
        save(Session(
            userId = str(user, "id") ?: userId ?: throw Failure("The account service gave no account. Try again."),
            email = str(user, "email") ?: email,
            access = str(s, "access_token") ?: throw Failure("The account service gave no session. Try again."),
            refresh = str(s, "refresh_token") ?: throw Failure("The account service gave no session. Try again."),
            expiresAt = until(dbl(s, "expires_in")),
        ))
    }

    /** An hour when the service gives no lifetime. */
    private fun until(expiresIn: Double?): Long = System.currentTimeMillis() + ((expiresIn ?: 3600.0) * 1000).toLong()

    private fun save(s: Session) {
        // Written to disk before the state changes, so if the write throws, the session in memory
        // stays as it was.
        Files.writeKeepingOld(file, buildJsonObject {
            put("userId", s.userId)
            s.email?.let { put("email", it) }
            put("access_token", s.access)
            put("refresh_token", s.refresh)
            put("expires_at", s.expiresAt)
        }.toString())
        session = s
    }

    /** Signed out: the file is set aside, never deleted. */
    private fun end() {
        Files.setAside(file)
        // choosingPassword is reset too, so a later sign-in doesn't start in the password step.
        session = null
        choosingPassword = false
    }

    /**
     * Any error, a missing file or bad JSON, gives null, so the app starts signed out.
     */
    private fun read(): Session? = runCatching {
        val j = Json.parseToJsonElement(file.readText()).obj
        // A file without userId or either token counts as no session; a missing expires_at becomes
        // 0, which makes accessToken renew on first use.
        Session(
            str(j, "userId") ?: return null,
            str(j, "email"),
            str(j, "access_token") ?: return null,
            str(j, "refresh_token") ?: return null,
            dbl(j, "expires_at")?.toLong() ?: 0L,
        )
    }.getOrNull()
}
