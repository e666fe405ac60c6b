/*
 * Sends the ask-to-call form's values through Phone.askToCall, then clears the sending flag and
 * either runs done or shows the returned error.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.int_
import kotlinx.serialization.json.JsonObject

suspend fun sendAskToCall(
    b: Business, done: () -> Unit,
    number: MutableState<String>, who: MutableState<String>, why: MutableState<String>,
    picked: MutableState<JsonObject?>,
    sending: MutableState<Boolean>, problem: MutableState<String?>
) {
    val n = number.value
    // A blank who field is sent as null, not an empty string.
    val wh = who.value.ifEmpty { null }
    val wy = why.value
    // With nothing picked, cid is null.
    val cid = picked.value?.let { int_(it, "clientId") }
    val err = Phone.askToCall(b, n, wh, wy, cid)
    // The flag is cleared on both outcomes, and a null result means success.
    sending.value = false
    if (err == null) done() else problem.value = err
}
