/*
 * Posts the trimmed email and the how value to mail/consent, calling done only if the request
 * returns without throwing; otherwise the exception message goes to problem.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.Route
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun recordConsentPageSave(q: String, done: () -> Unit, email: MutableState<String>, how: MutableState<String>, problem: MutableState<String?>) {
    try {
        Route.request("POST", "mail/consent?$q", buildJsonObject { put("email", email.value.trim()); put("how", how.value) })
        done()
    } catch (e: Exception) { problem.value = e.message }
}
