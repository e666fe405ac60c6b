package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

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
    // A missing "waiting" flag counts as still waiting, so only an explicit false or a returned
    // account ends the step.
    val waiting = result.bool("waiting") != false && result.o("account") == null
    if (waiting) {
        // Fields absent from this reply keep their earlier values rather than being cleared.
        result.str("code")?.let { teamsStepWriteCode(code, it) }
        result.str("url")?.let { teamsStepWriteUrl(url, it) }
        result.dbl("every")?.let { teamsStepWriteEvery(every, it) }
    } else {
        // Clearing the code hides it once the connection finishes.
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
    // Skips the call while a request is in flight, so repeated taps send only one.
    if (!ready || teamsStepReadWorking(working)) return
    teamsStepWriteWorking(working, true)
    // Clears any earlier error before the new attempt.
    teamsStepWriteProblem(problem, null)
    scope.launch {
        val body = mapOf(
            "tenant" to teamsStepReadTenant(tenant).trim(),
            "clientId" to teamsStepReadClientId(clientId).trim(),
        )
        Messages.connectInfo("teams", body).fold(
            onSuccess = { obj -> teamsStepTake(done, code, url, every, obj) },
            onFailure = { e -> teamsStepWriteProblem(problem, e.message) },
        )
        // Runs after either outcome of fold, so the working flag is cleared on failure too.
        teamsStepWriteWorking(working, false)
    }
}

// ── SMS ─────────────────────────────────────────────────────────────────────

private fun smsStepPickLine(
    line: Line,
    picked: MutableState<String?>,
) {
    smsStepWritePicked(picked, line.number)
}

private fun smsStepStart(
    scope: kotlinx.coroutines.CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    picked: MutableState<String?>,
    done: () -> Unit,
) {
    smsStepWriteWorking(working, true)
    smsStepWriteProblem(problem, null)
    scope.launch {
        smsStepSend(picked, done, problem, working)
    }
}
