/*
 * Shows one cafe order, and tries to link it to the phone call that likely placed it. A
 * LaunchedEffect keyed on id loads the order, reads the phone listing's assistant, and searches
 * the call list. The Column reads four remembered states and shows a loading line, the error
 * message or the order body.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import java.time.Instant

@Composable
fun CafeOrderPage(b: Business, id: String) {
    // Null means the read is still running; once set, it holds either the order or its failure.
    val got = remember { mutableStateOf(null as Result<CafeOrder.Detail>?) }
    val call = remember { mutableStateOf(null as Call?) }
    // Becomes true once call matching ends, whether or not a call was found.
    val looked = remember { mutableStateOf(false) }
    val assistant = remember { mutableStateOf(null as String?) }
    LaunchedEffect(id) {
        val r = CafeOrder.read(id)
        got.value = r
        if (!CafeHome.sampleOn) {
            val l = Phone.listing(b)
            // A blank assistant name counts as none.
            assistant.value = if (l == null) null else l.assistant?.takeIf { it.isNotBlank() }
        }
        val d = r.getOrNull()
        val at = CafeHome.date(d?.createdAt)?.toInstant()
        val phone = d?.caller?.phone
        // Matching is skipped in sample mode or when the order, its caller's phone or its creation
        // time is missing.
        if (d == null || phone == null || at == null || CafeHome.sampleOn) {
            looked.value = true
        } else {
            val l = Phone.listing(b)
            if (l == null) {
                looked.value = true
            } else {
                // Latest incoming call from the order's phone, between 15 minutes before
                // and 2 minutes after the order was created.
                val near = l.calls
                    .filter { (it.from == phone) && !(it.outgoing) }
                    .filter { c ->
                        val callAt = Instant.ofEpochMilli(c.at.toLong())
                        // Both ends are inclusive: for an order created at 12:00:00, calls from
                        // 11:45:00 through 12:02:00 match.
                        !callAt.isAfter(at.plusSeconds(120L)) && !callAt.isBefore(at.minusSeconds(900L))
                    }
                    .maxByOrNull { it.at }
                if (near != null) {
                    // Falls back to the list entry when the full call record comes back null.
                    call.value = Phone.one(b, near.id) ?: near
                }
                looked.value = true
            }
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val r = got.value
        if (r == null) {
            T("Reading order $id…", Look.inter(28f, W.Bold), Look.ink3)
        } else {
            val e = r.exceptionOrNull()
            if (e == null) {
                CafeOrderBody(r.getOrThrow(), call.value, looked.value, assistant.value)
            } else {
                // An exception without a message shows as empty text.
                T(e.message ?: "", Look.inter(15f), Look.ink3)
            }
        }
    }
}
