package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

/**
 * These states live at file level, so they are shared by every showing of this page and keep their
 * values after the page is left.
 */
private var emailPart by mutableStateOf(MailPart.Overview)
private var emailStatus by mutableStateOf(JsonObject(emptyMap()))
private var emailTemplates by mutableStateOf(emptyList<JsonObject>())
private var emailConsent by mutableStateOf(JsonObject(emptyMap()))
private var emailRound by mutableStateOf(0)

private var emailTakingOff by mutableStateOf<String?>(null)  // address waiting to be taken off, if any
private var emailDisconnecting by mutableStateOf(false)
private var emailProblem by mutableStateOf<String?>(null)
private var namesOnly by mutableStateOf(false)
private var namesWorking by mutableStateOf(false)
private var namesProblem by mutableStateOf("")
private var templateName by mutableStateOf("")
private var templateAnnouncement by mutableStateOf(true)
private var templateFrom by mutableStateOf("")
private var templateSubject by mutableStateOf("")
private var templateText by mutableStateOf("")
private var templateWorking by mutableStateOf(false)
private var templateProblem by mutableStateOf("")
private var templatePreview by mutableStateOf("")

/** POSTs to the box; clears the problem on success, keeps the error message as the problem on failure. */
private suspend fun emailPost(q: String, path: String, body: JsonObject): Boolean = try {
    // The query string is added after a "?" in the path. Any exception from the request becomes a
    // false return, with its reason kept only in emailProblem.
    Route.request("POST", "$path?$q", body, 60)
    emailProblem = null
    true
} catch (e: Exception) {
    // Used when the exception has no message of its own.
    emailProblem = e.message ?: "Your box could not do that just now."
    false
}

/** An address can be taken off only when it has no mailbox of its own, is not the main
 *  address, and is not the last one left. */
internal fun emailCanTakeOff(main: String, own: List<JsonObject>, a: JsonObject) =
    str(a, "mailbox") == null && str(a, "address") != main && own.size > 1

/**
 * Leaving for the overview also drops any address picked to be taken off, so no old pick carries
 * over.
 */
private fun emailToOverview() { emailPart = MailPart.Overview; emailTakingOff = null }

/** Shows each {fill} placeholder as its label in brackets, e.g. {first_name} becomes [First name]. */
private fun templateWords(f: String) = f.replace('_', ' ').replaceFirstChar { it.uppercase() }
/**
 * Only the names listed in fills are swapped; any other braces stay as written, and an empty list
 * gives s0 back unchanged.
 */
private fun templateShown(fills: List<String>, s0: String) =
    fills.fold(s0) { acc, f -> acc.replace("{$f}", "[${templateWords(f)}]") }

private var consentEmail by mutableStateOf("")
private var consentHow by mutableStateOf("")
private var consentProblem by mutableStateOf("")

/** Marks an address to be taken off. */
private fun emailPickAddress(addr: String) { emailTakingOff = addr }
