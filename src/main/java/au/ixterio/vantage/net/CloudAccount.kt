package au.ixterio.vantage.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cloud account on first run: registering and trusting this device, then
 * loading the businesses.
 *
 *   Idle          Not started yet.
 *   Checking      Registering this device with the cloud.
 *   Trust         This device isn't trusted yet. A sign-in request is open
 *                 and polled until it is approved, refused or expired.
 *   Ready         Signed in, or nothing left to do.
 *   Unreachable   The cloud couldn't be reached.
 */
object CloudAccount {
    enum class Phase { Idle, Checking, Trust, Ready, Unreachable }

    var phase by mutableStateOf(
        when {
            // In sample mode the sign-in step starts in Trust with the built-in request. Every
            // other sample starts Ready.
            Cloud.sample -> if (Cloud.step == "cloud-signin") Phase.Trust else Phase.Ready
            else -> Phase.Idle
        },
    )
        private set
    var businesses by mutableStateOf(if (Cloud.sample) CloudSample.businesses else emptyList())
        private set
    var request by mutableStateOf<CloudSignInRequest?>(
        if (Cloud.step == "cloud-signin") CloudSignInRequest("sample", "47", listOf("device", "authenticator", "email")) else null,
    )
        internal set
    var trustProblem by mutableStateOf<String?>(null)
    var emailSent by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    /** Why the cloud couldn't be reached, when it was asked. */
    var unreachable by mutableStateOf<String?>(null)
        private set

    private var scope: CoroutineScope? = null
    private var watching: Job? = null

    /** True while this device has to be trusted. */
    val mustTrust get() = phase == Phase.Trust

    /** True when the request offers ways to sign in but none of them is
     *  approval from another device. */
    val noDevice get() = request?.ways?.let { it.isNotEmpty() && "device" !in it } ?: false

    /**
     * True until the first check has finished one way or the other.
     */
    val waiting get() = phase == Phase.Idle || phase == Phase.Checking

    /**
     * Start the sequence — register this device, then trust or load.
     * Does nothing in sample mode or while a check is already running.
     */
    suspend fun start(scope: CoroutineScope) {
        this.scope = scope
        // The scope is kept before the early returns, so trustNeeded and watch can launch work
        // even in sample mode or while a check is already running.
        if (Cloud.sample || phase == Phase.Checking) return
        if (DigiAccount.session == null) {     // not signed in
            phase = Phase.Ready; return
        }
        phase = Phase.Checking
        try {
            val trusted = CloudDevice.register().second
            if (trusted) loadMe() else beginTrust()
        } catch (e: Exception) {
            if (phase == Phase.Trust) return // already moved on to trusting the device
            unreachable = Cloud.words(e)
            phase = Phase.Unreachable
        }
    }

    /** Leave the Unreachable state and carry on without the cloud. */
    fun setUpWithout() {
        if (phase != Phase.Unreachable) return
        phase = Phase.Ready
    }

    fun reset() {
        // The poll loop is cancelled first, so it stops writing the fields cleared below.
        watching?.cancel(); watching = null
        phase = Phase.Idle
        businesses = emptyList()
        request = null
        trustProblem = null
        emailSent = false
        CloudShelf.close()
    }

    /** Start trusting this device again, unless that is already under way. */
    fun trustNeeded() {
        if (phase == Phase.Trust) return
        val s = scope
        // Without a scope the phase moves to Trust, but no request is opened.
        if (s == null) phase = Phase.Trust else s.launch { beginTrust() }
    }

    suspend fun beginTrust() {
        phase = Phase.Trust
        trustProblem = null
        emailSent = false
        try {
            // Every call opens a new request, which replaces the one held in request.
            val r = Cloud.send("POST", "v1/sign-in/requests")
            request = CloudSignInRequest(
                Cloud.flex(r, "request") ?: "",
                Cloud.flex(r, "number") ?: "",
                strings(r, "ways"),
            )
            watch()
            // No other device can approve this one — send the code by email
            // straight away.
            if (noDevice) sendEmailCode()
        } catch (e: Exception) {
            request = null
            trustProblem = Cloud.words(e)
        }
    }

    private fun watch() {
        // Only one poll loop runs at a time. Starting a new request stops polling the old one.
        watching?.cancel()
        val req = request?.request ?: return
        if (Cloud.sample) return
        // With no scope (start never called) nothing polls, and watching is left null.
        watching = scope?.launch {
            while (isActive) {
                // The delay comes first, so the first poll is two seconds after the request opens.
                // Cancelling the job stops the loop here.
                delay(2000)
                // A failed poll yields null and the loop goes round again, so network errors never
                // end the watch. A status other than the three below also keeps it polling.
                val status = runCatching {
                    str(Cloud.send("GET", "v1/sign-in/requests/$req"), "status")
                }.getOrNull() ?: continue
                when (status) {
                    "approved" -> { loadMe(); break }
                    "refused" -> {
                        trustProblem = "That sign-in was turned down on your other device. Start again if it was you."
                        request = null; break
                    }
                    "expired" -> {
                        trustProblem = "That number ran out. Get a new one to try again."
                        request = null; break
                    }
                }
            }
        }
    }

    suspend fun sendEmailCode() {
        val req = request?.request ?: return
        busy = true; trustProblem = null
        try {
            Cloud.send("POST", "v1/sign-in/email", buildJsonObject { put("request", req) })
            emailSent = true
        } catch (e: Exception) {
            trustProblem = Cloud.words(e)
        } finally {
            busy = false
        }
    }

    suspend fun checkEmail(code: String) {
        val req = request?.request ?: return
        busy = true; trustProblem = null
        try {
            Cloud.send("POST", "v1/sign-in/email", buildJsonObject {
                put("request", req)
                // Only digits are sent, so "123 456" or "123-456" both go as "123456".
                put("code", code.filter(Char::isDigit))
            })
            // Polling stops before loadMe so a poll that sees "approved" doesn't run loadMe a
            // second time.
            watching?.cancel()
            loadMe()
        } catch (e: Exception) {
            trustProblem = Cloud.words(e)
        } finally {
            busy = false
        }
    }

    suspend fun authenticator(code: String) {
        val req = request?.request ?: return
        busy = true; trustProblem = null
        try {
            val r = Cloud.send("POST", "v1/sign-in/authenticator", buildJsonObject {
                put("request", req)
                put("code", code.filter(Char::isDigit))
            })
            // Keep the account session the answer carries.
            val s = o(r, "session")
            val access = str(s, "access_token")
            val refresh = str(s, "refresh_token")
            // The session is only adopted when both tokens are present. loadMe still runs either
            // way.
            if (access != null && refresh != null) {
                DigiAccount.adopt(access, refresh, dbl(s, "expires_in"))
            }
            // Polling stops before loadMe so a poll that sees "approved" doesn't run loadMe a
            // second time.
            watching?.cancel()
            loadMe()
        } catch (e: Exception) {
            trustProblem = Cloud.words(e)
        } finally {
            busy = false
        }
    }

    suspend fun loadMe() {
        try {
            val me = Cloud.send("GET", "v1/me")
            // Entries without an id are dropped. A missing name becomes "Your business", and an
            // empty role becomes null.
            businesses = list(me, "businesses").mapNotNull { b ->
                val id = Cloud.flex(b, "id") ?: return@mapNotNull null
                CloudBiz(id, str(b, "name") ?: "Your business", str(b, "trade"),
                    Cloud.flex(b, "created_at"), str(b, "role")?.takeIf { it.isNotEmpty() })
            }
        } catch (failure: Cloud.Failure) {
            when {
                // Either signal counts as success with no businesses and falls through to Ready.
                failure.status == 409 || failure.code == "no_business" -> {
                    businesses = emptyList() // signed in, but no business yet
                }
                // Phase, request and trustProblem are all kept, so the trust flow stays where it
                // was.
                failure.code == "device_not_trusted" -> return // leave the state as it is
                else -> {
                    unreachable = failure.message
                    phase = Phase.Unreachable
                    return
                }
            }
        }
        // Reaching here ends any trust flow, whether or not a request was open.
        request = null
        trustProblem = null
        // Keep this device's own copy of the list.
        CloudShelf.remember(businesses)
        phase = Phase.Ready
    }

    /**
     * Create the business in the cloud, reload the list and return the new
     * record — or one built from what was sent when the list doesn't show it.
     */
    suspend fun createBusiness(name: String, trade: String, way: String?): Result<CloudBiz> = try {
        val r = Cloud.send("POST", "v1/businesses", buildJsonObject {
            put("name", name); put("trade", trade); if (way != null) put("way", way)
        })
        // The answer may nest the business; accept both shapes, then reload
        // the list.
        val nested = o(r, "business")
        val newId = Cloud.flex(nested ?: r, "id")
        loadMe()
        // Match by id first, then the last entry with the same name. Failing both, build the
        // record from what was sent, with role "owner", as long as the answer gave an id.
        val made = businesses.firstOrNull { it.id == newId } ?: businesses.lastOrNull { it.name == name }
            ?: newId?.let { CloudBiz(it, name, trade, null, "owner") }
        if (made != null) Result.success(made)
        else Result.failure(Cloud.Failure(200, "bad_answer", "Brightmoor sent something unexpected. Try again in a moment."))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** The sign-ins still waiting — or the built-in samples when running in
     *  sample mode. */
    suspend fun waitingSignIns(): List<CloudWaiting> {
        if (Cloud.sample) return CloudSample.waiting
        // Unlike pendingSignIns, a failed fetch reads as an empty list here.
        return pendingSignIns() ?: emptyList()
    }

    /** The pending sign-in requests still waiting, now. `null` means they
     *  couldn't be fetched (offline or an error), so a failure is never read
     *  as "nothing waiting". */
    suspend fun pendingSignIns(): List<CloudWaiting>? {
        return try {
            val r = Cloud.send("GET", "v1/sign-in/requests")
            list(r, "requests").map { w ->
                val device = o(w, "device")
                CloudWaiting(
                    Cloud.flex(w, "id") ?: "",
                    str(device, "kind"), str(device, "name"),
                    (w["choices"] as? JsonArray)?.mapNotNull {
                        (it as? JsonPrimitive)?.content
                    } ?: emptyList(),
                    Cloud.time(w["expires_at"]),
                )
            }.filter { it.id.isNotEmpty() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // cancellation is passed on
        } catch (e: Exception) {
            null // couldn't be fetched: unanswered, not "nothing waiting"
        }
    }

    /** Answer a pending sign-in request. On allow the server checks the code
     *  and may refuse it — returns the words for a wrong number, or null when
     *  the decision took. */
    suspend fun answer(id: String, allow: Boolean, pick: String?): String? {
        return try {
            val r = Cloud.send("POST", "v1/sign-in/requests/$id", buildJsonObject {
                put("allow", allow)
                // The pick is only sent when there is one.
                if (pick != null) put("pick", pick)
            })
            // A wrong code is only looked for on allow. Either a "refused" status or ok = false
            // counts. The message is taken from error.message, then message, then the fixed text.
            if (allow && (str(r, "status") == "refused" ||
                          bool(r, "ok") == false)) {
                str(o(r, "error"), "message") ?: str(r, "message")
                ?: "That number didn't match, so the sign-in was turned away."
            } else null
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // cancellation is passed on, not turned into an answer
        } catch (e: Exception) {
            Cloud.words(e)
        }
    }
}
