package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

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
    // A second tap while a request is in flight is ignored, so only one connect runs at a time.
    if (getWebWorking(working)) {
        return
    }
    // Only a value with a dot is sent. Anything else returns quietly without setting a problem,
    // and the dot check runs on the untrimmed text.
    if (!getWebSite(site).contains(".")) {
        return
    }
    setWebWorking(working, true)
    // An earlier error is cleared before each new attempt.
    setWebProblem(problem, null)
    scope.launch {
        val result = Messages.connect("web", mapOf("site" to getWebSite(site).trim()))
        result.onSuccess { r ->
            val line = str(r, "script")
            // A success without a script means nothing is left to show, so the step finishes and
            // the typed site is kept.
            if (line == null) {
                done()
            } else {
                // The server's site name is preferred; the trimmed typed site is the fallback.
                setWebMade(made, Site(
                    site = str(r, "site") ?: getWebSite(site).trim(),
                    script = line))
                setWebSite(site, "")
            }
        }.onFailure { setWebProblem(problem, it.message) }
        // This runs after either outcome, so the button is enabled again on failure too.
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
    // The ready check comes before the working flag, so a press that is not ready never starts a
    // request.
    if (!ready) {
        return
    }
    if (getTokenWorking(working)) {
        return
    }
    setTokenWorking(working, true)
    setTokenProblem(problem, null)
    scope.launch {
        val result = Messages.connect(app, mapOf("token" to getTokenValue(token).trim()))
        result.onSuccess {
            // The field is cleared only on success, so a rejected token stays in place for
            // editing.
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

private data class Site(
    val site: String,
    val script: String
)
