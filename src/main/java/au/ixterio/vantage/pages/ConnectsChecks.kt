package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.theme.AppSettings

suspend fun runConnectsChecks(
    k: Int,
    evaluator: MutableState<String>,
    evCheck: MutableState<String>,
    pulse: MutableState<String>,
    pulseCheck: MutableState<String>,
) {
    // k 0 checks the evaluator address; any other k checks pulse.
    if (k == 0) {
        Addresses.evaluator = evaluator.value
        // The address is saved before the check, so it stays saved even if the check fails.
        AppSettings.save()
        evCheck.value = "Checking…"
        evCheck.value = connectsCheck(Http.join(evaluator.value, "model.json"))
    } else {
        Addresses.pulse = pulse.value
        AppSettings.save()
        pulseCheck.value = "Checking…"
        pulseCheck.value = connectsCheck(Http.join(pulse.value, "api/today"))
    }
}

/**
 * Asks [url] once, with a short wait. The words say whether it answered: its own status when it
 * answered with a refusal, otherwise why it could not be reached.
 */
suspend fun connectsCheck(url: String): String = try {
    val (code, _) = Http.send("GET", url, timeout = 8)
    if (code in 200..299) "Answering." else "It answered, but said no ($code)."
} catch (e: Exception) {
    "Not answering: ${e.message ?: e::class.simpleName}"
}
