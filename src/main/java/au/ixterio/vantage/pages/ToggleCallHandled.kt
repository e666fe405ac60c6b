/*
 * Flips a call's handled flag on the server; on success, reloads the call and runs changed.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun toggleCallHandled(b: Business, c: Call, id: String, changed: () -> Unit, call: MutableState<Call?>) {
    val ok = Phone.post(b, "calls/${c.id}/handled", buildJsonObject {
        // Sends the opposite of c.handled, so an unhandled call is sent true.
        put("handled", !c.handled)
    })
    if (ok) {
        call.value = Phone.one(b, id)
        changed()
    }
}
