/*
 * Builds the Compose connect steps for messaging apps: a copyable text box, a pasted-token step
 * and a Microsoft Teams sign-in-code step, plus step helpers for web, token and SMS connections.
 * Each step keeps its input, a working flag and a problem message in remembered state. A go
 * function first checks that the input is ready and that no request is running. It then sets
 * working, clears the problem, calls Messages.connect or connectInfo in a coroutine, calls done or
 * stores the reply on success, stores the error message on failure, and clears working. Once the
 * Teams step has a code, it polls the server until an account comes back or the server stops
 * waiting.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.LaunchedEffect
import au.ixterio.vantage.net.HttpError
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.S
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o

/**
 * Shows a label with a Copy button above a selectable, bordered block of text; maxLines limits
 * only what is shown, because the button copies the whole text.
 */
@Composable internal fun CopyWell(label: String, text: String, maxLines: Int = Int.MAX_VALUE) {
    // "Copied" state resets whenever the text changes
    var copied by remember(text) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(label, Look.inter(12.5f, W.Medium), Look.ink3, modifier = Modifier.weight(1f))
            // After a click the button stays on "Copied" and nothing here sets it back; only a new
            // text value resets it, through the remember key.
            PillButton(if (copied) "Copied" else "Copy", if (copied) "checkmark" else "doc.on.doc",
                onClick = { copy(text); copied = true })
        }
        Box(Modifier.fillMaxWidth()
            .background(Look.paper, RoundedCornerShape(12.dp))
            .border(1.dp, Look.rule, RoundedCornerShape(12.dp))
            .padding(sdp(14f))) {
            SelectionContainer {
                // Line height is 1.45 times the 12.5 font size, with the same S factor applied so
                // spacing scales with the text.
                T(text, Look.inter(12.5f, mono = true).copy(lineHeight = (12.5f * S * 1.45f).sp),
                    Look.ink, maxLines = maxLines)
            }
        }
    }
}

/**
 * A connect step that takes a pasted token: the steps to get one, the
 * manifest to copy when there is one, the token field and a link to the
 * provider's page.
 */
@Composable
internal fun TokenStep(
    app: String,
    steps: List<String>,
    label: String,
    hint: String,
    link: String,
    linkLabel: String,
    manifest: String?,
    done: () -> Unit,
) {
    // Token, working flag and problem message live only for this composition; leaving the step
    // drops a typed token.
    var token by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the step leaves composition, so a pending check
    // cannot call done afterwards.
    val scope = rememberCoroutineScope()

    // At least 12 characters, and for Slack it has to be the bot token.
    val ready = token.trim().length >= 12 && (app != "slack" || token.trim().startsWith("xoxb-"))

    // Hands the token to the agent to check, then finishes the step or shows why not.
    fun go() {
        // Only ready is checked here; the Connect action also receives working to reflect a
        // running check.
        if (!ready) return
        working = true
        problem = null
        scope.launch {
            // The trimmed token goes out with a 240-second limit; askAgent turns a timeout into an
            // HttpError with code 0.
            val reply = askAgent(validateAsk(app, token.trim()), 240)
            working = false
            // Any successful reply counts as accepted, whatever the JSON holds.
            if (validateOk(reply)) done()
            else problem =
                if (validateRejected(reply))
                    "${displayName(app)} didn't accept that token. Copy it again."
                else "I couldn't reach that just now. Try again."
        }
    }

    MessageSteps(steps)
    // The manifest box shows at most 16 lines, but Copy still copies the full manifest.
    if (manifest != null) CopyWell("The manifest", manifest, 16)
    // The same go handler is passed to the field, so the field can start the check as well as the
    // Connect button.
    Field(label, hint, "key", token, { token = it }, secret = true, ::go)
    // The warning appears only once something is typed; leading spaces are allowed because the
    // prefix test runs on the trimmed token.
    if (app == "slack" && token.isNotBlank() && !token.trim().startsWith("xoxb-")) {
        T("That isn't the bot token. It starts with xoxb-.", Look.inter(13f), Look.warn)
    }
    Problem(problem)
    Actions("Connect", ready, working, ::go) {
        PillButton(linkLabel, "arrow.up.right") { browse(link) }
    }
}

/**
 * Thin read and write wrappers over MutableState holders; reading value during composition
 * subscribes the caller to changes, and writing it triggers recomposition.
 */
private fun getPageInfo(info: MutableState<JsonObject>): JsonObject = info.value

private fun setPageInfo(info: MutableState<JsonObject>, value: JsonObject) {
    info.value = value
}

private fun getPageInfoProblem(infoProblem: MutableState<String?>): String? = infoProblem.value

private fun setPageInfoProblem(infoProblem: MutableState<String?>, value: String?) {
    infoProblem.value = value
}

private fun getCopied(copied: MutableState<Boolean>): Boolean = copied.value

private fun setCopied(copied: MutableState<Boolean>, value: Boolean) {
    copied.value = value
}

private fun getSmsPicked(picked: MutableState<String>): String = picked.value

private fun setSmsPicked(picked: MutableState<String>, value: String) {
    picked.value = value
}

private fun getSmsWorking(working: MutableState<Boolean>): Boolean = working.value

private fun setSmsWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun getSmsProblem(problem: MutableState<String?>): String? = problem.value

private fun setSmsProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun getWebMade(made: MutableState<Site?>): Site? = made.value

private fun setWebMade(made: MutableState<Site?>, value: Site?) {
    made.value = value
}

private fun getWebSite(site: MutableState<String>): String = site.value

private fun setWebSite(site: MutableState<String>, value: String) {
    site.value = value
}

private fun getWebWorking(working: MutableState<Boolean>): Boolean = working.value

private fun setWebWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun getWebProblem(problem: MutableState<String?>): String? = problem.value

private fun setWebProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

/**
 * Asks the server to connect the "web" app for the typed site. A returned script is kept to be
 * shown; without one the step is done.
 */
private fun goWebStep(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    site: MutableState<String>,
    problem: MutableState<String?>,
    done: () -> Unit,
    made: MutableState<Site?>
) {
    // A second call while a request is running does nothing, so only one connect runs at a time.
    if (getWebWorking(working)) {
        return
    }
    // The site must contain a dot: "shop.com.au" passes and "shop" returns without a message; the
    // test runs on the untrimmed text.
    if (!getWebSite(site).contains(".")) {
        return
    }
    setWebWorking(working, true)
    setWebProblem(problem, null)
    scope.launch {
        // The server receives the trimmed site under the key "site".
        val result = Messages.connect("web", mapOf("site" to getWebSite(site).trim()))
        // A reply without "script" finishes the step. A reply with one keeps a Site for display
        // instead, using the server's "site" value or else the typed one.
        result.onSuccess { r ->
            val line = str(r, "script")
            if (line == null) {
                done()
            } else {
                setWebMade(made, Site(
                    site = str(r, "site") ?: getWebSite(site).trim(),
                    script = line))
                // The field is cleared only when a script came back, so another site can be typed.
                setWebSite(site, "")
            }
        }.onFailure { setWebProblem(problem, it.message) }
        // Working is cleared after either outcome, because the success and failure branches both
        // fall through to here.
        setWebWorking(working, false)
    }
}

private fun getTokenValue(token: MutableState<String>): String = token.value

private fun setTokenValue(token: MutableState<String>, value: String) {
    token.value = value
}

private fun getTokenWorking(working: MutableState<Boolean>): Boolean = working.value

private fun setTokenWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun getTokenProblem(problem: MutableState<String?>): String? = problem.value

private fun setTokenProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

/** Sends the typed token for [app] to the server; on success the field is cleared and the step is done. */
private fun goTokenStep(
    ready: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    app: String,
    token: MutableState<String>,
    done: () -> Unit
) {
    // Readiness is worked out by the caller and passed in; this function does not check the token
    // itself.
    if (!ready) {
        return
    }
    if (getTokenWorking(working)) {
        return
    }
    setTokenWorking(working, true)
    setTokenProblem(problem, null)
    scope.launch {
        // The token is trimmed and sent under "token" to the given app.
        val result = Messages.connect(app, mapOf("token" to getTokenValue(token).trim()))
        result.onSuccess {
            // The typed token is wiped before done runs, so it does not stay in state after a
            // successful connect.
            setTokenValue(token, "")
            done()
        }.onFailure { setTokenProblem(problem, it.message) }
        setTokenWorking(working, false)
    }
}

private fun getTeamsTenant(tenant: MutableState<String>): String = tenant.value

private fun setTeamsTenant(tenant: MutableState<String>, value: String) {
    tenant.value = value
}

private fun getTeamsClientId(clientId: MutableState<String>): String = clientId.value

private fun setTeamsClientId(clientId: MutableState<String>, value: String) {
    clientId.value = value
}

private fun getTeamsWorking(working: MutableState<Boolean>): Boolean = working.value

private fun setTeamsWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

/**
 * Pairs the site name with the script the server returned for it.
 */
private data class Site(
    val site: String,
    val script: String
)

private fun teamsStepReadProblem(problem: MutableState<String?>): String? = problem.value

private fun teamsStepWriteProblem(
    problem: MutableState<String?>,
    value: String?,
) {
    problem.value = value
}

private fun teamsStepReadCode(code: MutableState<String?>): String? = code.value

private fun teamsStepWriteCode(
    code: MutableState<String?>,
    value: String?,
) {
    code.value = value
}

private fun teamsStepReadUrl(url: MutableState<String?>): String? = url.value

private fun teamsStepWriteUrl(
    url: MutableState<String?>,
    value: String?,
) {
    url.value = value
}

private fun teamsStepReadEvery(every: MutableState<Double>): Double = every.value

private fun teamsStepWriteEvery(
    every: MutableState<Double>,
    value: Double,
) {
    every.value = value
}

// Returns true once the connection has finished (no longer waiting, or an account came
// back). While still waiting, it shows the latest code, URL and poll interval.
private fun teamsStepTake(
    done: () -> Unit,
    code: MutableState<String?>,
    url: MutableState<String?>,
    every: MutableState<Double>,
    result: kotlinx.serialization.json.JsonObject,
): Boolean {
    // "Waiting" stays true unless the reply has waiting set to false or includes an account. {} is
    // still waiting; {"waiting":true,"account":{}} is finished, because an account is present.
    val waiting = result.bool("waiting") != false && result.o("account") == null
    if (waiting) {
        // Only fields present in the reply overwrite state, so a reply without a url keeps the
        // last one shown.
        result.str("code")?.let { teamsStepWriteCode(code, it) }
        result.str("url")?.let { teamsStepWriteUrl(url, it) }
        result.dbl("every")?.let { teamsStepWriteEvery(every, it) }
    } else {
        // Setting code to null switches TeamsStep back out of the code view, and the poll effect
        // keyed on code restarts and returns at once.
        teamsStepWriteCode(code, null)
        done()
    }
    return !waiting
}

private fun teamsStepGo(
    ready: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    tenant: MutableState<String?>,
    clientId: MutableState<String?>,
    done: () -> Unit,
    code: MutableState<String?>,
    url: MutableState<String?>,
    every: MutableState<Double>,
) {
    // Returns silently when inputs are not ready or a request is already running.
    if (!ready || teamsStepReadWorking(working)) return
    teamsStepWriteWorking(working, true)
    teamsStepWriteProblem(problem, null)
    scope.launch {
        // Null tenant or client ID values read as empty strings before trimming.
        val body = mapOf(
            "tenant" to teamsStepReadTenant(tenant).trim(),
            "clientId" to teamsStepReadClientId(clientId).trim(),
        )
        // The first reply goes through teamsStepTake as well. If it is already finished, done runs
        // straight away; otherwise the code it stores starts polling. The returned Boolean is not
        // used here.
        Messages.connectInfo("teams", body).fold(
            onSuccess = { obj -> teamsStepTake(done, code, url, every, obj) },
            onFailure = { e -> teamsStepWriteProblem(problem, e.message) },
        )
        // Reached after either branch, so the Get a code button comes back after a failure.
        teamsStepWriteWorking(working, false)
    }
}

// ── SMS ─────────────────────────────────────────────────────────────────────

private fun smsStepPickLine(
    number: String,
    picked: MutableState<String?>,
) {
    // Stores the chosen number as the picked line.
    smsStepWritePicked(picked, number)
}

private fun smsStepStart(
    scope: kotlinx.coroutines.CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    picked: MutableState<String?>,
    done: () -> Unit,
) {
    // Working and problem are set before launching so the UI updates right away. The coroutine
    // then hands the picked, done, problem and working holders to SmsStepConnect and calls its
    // run.
    smsStepWriteWorking(working, true)
    smsStepWriteProblem(problem, null)
    scope.launch {
        SmsStepConnect(picked, done, problem, working).run()
    }
}

private fun teamsStepReadWorking(working: MutableState<Boolean>): Boolean = working.value

private fun teamsStepWriteWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

/**
 * An empty or null tenant reads as "", which fails the dot check in TeamsStep.
 */
private fun teamsStepReadTenant(tenant: MutableState<String?>): String = tenant.value ?: ""

private fun teamsStepReadClientId(clientId: MutableState<String?>): String = clientId.value ?: ""

private fun smsStepWritePicked(picked: MutableState<String?>, value: String?) {
    picked.value = value
}

private fun smsStepWriteWorking(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun smsStepWriteProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

/** What the token step asks: the app and the pasted token. */
private fun validateAsk(app: String, token: String): Map<String, String> = mapOf("app" to app, "token" to token)

/** Hands the token to the box to check and keep; the box's answer, or why it did not take it. */
private suspend fun askAgent(ask: Map<String, String>, timeout: Int): Result<JsonObject> =
    withTimeoutOrNull(timeout * 1000L) { Messages.connect(ask["app"] ?: "", mapOf("token" to (ask["token"] ?: ""))) }
        ?: Result.failure(HttpError(0, "No answer in time."))

/**
 * True for any successful Result, whatever the JSON holds.
 */
private fun validateOk(reply: Result<JsonObject>): Boolean = reply.isSuccess

/** The box looked at the token and said no, rather than not being reached. */
private fun validateRejected(reply: Result<JsonObject>): Boolean = (reply.exceptionOrNull() as? HttpError)?.code in 400..499

/**
 * Uses the name Messages gives for the app id in messages shown to the user.
 */
private fun displayName(app: String): String = Messages.name(app)

/** Teams: the tenant and the app's client ID, then a code to sign in with at Microsoft, polled
 *  until the box says it is connected. */
@Composable
internal fun TeamsStep(done: () -> Unit) {
    // Plain MutableState holders rather than delegates, because the helpers above take the holders
    // themselves.
    val tenant = remember { mutableStateOf<String?>("") }
    val clientId = remember { mutableStateOf<String?>("") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf<String?>(null) }
    val url = remember { mutableStateOf<String?>(null) }
    // Poll interval in seconds until the server sends its own "every".
    val every = remember { mutableStateOf(5.0) }
    val scope = rememberCoroutineScope()
    // The tenant needs a dot, tested untrimmed, and the trimmed client ID needs at least 36
    // characters: 36 passes and 35 does not.
    val ready = (tenant.value ?: "").contains(".") && (clientId.value ?: "").trim().length >= 36
    // Keyed on code, so polling starts when a code appears, restarts if a new code arrives, and
    // stops when code goes back to null.
    LaunchedEffect(code.value) {
        if (code.value == null) return@LaunchedEffect
        while (true) {
            // The wait is never below 3 seconds: every = 1.5 gives 3000 ms, and every = 5 gives
            // 5000 ms.
            delay((maxOf(3.0, teamsStepReadEvery(every)) * 1000).toLong())
            // A failed poll is skipped and polling goes on; there is no attempt limit, so only
            // leaving composition or finishing ends the loop.
            val r = Messages.connectInfo("teams", mapOf("wait" to "1")).getOrNull() ?: continue
            // Stops once teamsStepTake reports the connection finished; it has already called done
            // by then.
            if (teamsStepTake(done, code, url, every, r)) break
        }
    }
    // A stored code switches the screen from entering the tenant and client ID to the sign-in
    // instructions.
    val shown = teamsStepReadCode(code)
    if (shown != null) {
        // Without a url from the server the text names "the sign-in page" instead.
        MessageSteps(listOf("Open ${teamsStepReadUrl(url) ?: "the sign-in page"} and sign in as the business.", "Type this code there: $shown"))
        T("Waiting for you to sign in at Microsoft…", Look.inter(13f), Look.ink3)
    } else {
        MessageSteps(listOf(
            "Register Vantage once in Microsoft Entra, as an admin, and allow public client flows.",
            "Type your business's email domain and the app's client ID below, then Get a code.",
        ))
        // Each field's final lambda starts the same request as the Get a code button.
        Field("Your business's email domain", "yourbusiness.com.au", "globe", tenant.value ?: "", { tenant.value = it }, false) {
            teamsStepGo(ready, scope, working, problem, tenant, clientId, done, code, url, every)
        }
        Field("Application (client) ID", "Application ID", "person.badge.key", clientId.value ?: "", { clientId.value = it }, false) {
            teamsStepGo(ready, scope, working, problem, tenant, clientId, done, code, url, every)
        }
    }
    Problem(teamsStepReadProblem(problem))
    // While waiting for sign-in the action is always enabled and opens the server's url, or the
    // standard device-login page if none came back.
    if (shown == null) Actions("Get a code", ready, working.value, { teamsStepGo(ready, scope, working, problem, tenant, clientId, done, code, url, every) })
    else Actions("Open Microsoft", true, false, { browse(teamsStepReadUrl(url) ?: "https://microsoft.com/devicelogin") })
}

