/*
 * Posts a rejection for one booking, using confirm false, then reloads the call into shared state.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun rejectBookingAndLoad(b: Business, bk: Booking, id: String, call: MutableState<Call?>) {
    val ok = Phone.post(b, "calls/bookings/${bk.id}", buildJsonObject { put("confirm", false) })
    // If the post fails, the call state keeps its old value.
    if (ok) call.value = Phone.one(b, id)
}
