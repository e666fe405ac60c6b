/*
 * Removes one account from the email settings by either a mailbox removal call or a rewritten
 * address list, and resets state only after the post succeeds.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun emailSettingsRemoveAccount(a: JsonObject, q: String, problem: MutableState<String?>, own: List<JsonObject>, addr: String, status: MutableState<JsonObject?>, takingOff: MutableState<String?>, round: MutableState<Int>) {
    val id = str(a, "mailbox")
    // Connected mailboxes are removed by id; plain addresses by saving the list without them.
    val done = if (id != null) {
        emailSettingsPagePost(q, problem, "mail/accounts/$id/remove", buildJsonObject { })
    } else {
        emailSettingsPagePost(q, problem, "mail/addresses", buildJsonObject {
            // The list keeps each entry whose address differs from addr, so every copy of addr is
            // dropped; missing fields go out as empty strings.
            put("addresses", JsonArray(own.filter { str(it, "address") != addr }.map { buildJsonObject { put("address", str(it, "address") ?: ""); put("name", str(it, "name") ?: "") } }))
            // Resends the current only flag, with a null status or missing flag sent as false.
            put("only", bool(status.value, "only") == true)
        })
    }
    if (done) {
        takingOff.value = null
        round.value = round.value + 1
    }
}
