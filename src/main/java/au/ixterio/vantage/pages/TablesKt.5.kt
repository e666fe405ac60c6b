/*
 * Lets staff seat a party that has no booking, optionally at a given table. The page keeps the
 * party size, name, saving flag, resulting booking and error message as remembered state, and the
 * seat button calls Tables.walkIn in a coroutine. A returned booking replaces the form with a
 * confirmation card, while a TServiceError shows a message under the form for nine seconds.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

// ======================================================================
// Walk-in seating: seat someone who didn't book.
// ======================================================================

@Composable
fun WalkInPage(mode: Tables.TMode, table: String? = null, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var size by remember { mutableStateOf(2) }; var name by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }; var seated by remember { mutableStateOf<Tables.Booking?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Any navigation tap calls onBack, whichever destination was chosen.
    TPage(title = "Walk-in", intro = null, mode = mode, active = Tables.TNav.WALKIN, onNav = { onBack() }) {
        val t = table
        // Here and in the confirmation, the first character of each table id is dropped before
        // display.
        T(if (t != null) "Walk-in at table ${t.drop(1)}" else "Walk-in",
            Look.inter(30f, W.Black, -0.9f), Look.ink)
        val s = seated
        if (s != null) BCard(22f) {
            // Several tables are joined with " + ", and the end time is Tables.end of the booking
            // formatted by Tables.clock.
            T("Seated at table ${s.tables.joinToString(" + ") { it.drop(1) }}: ${s.size} ${if (s.size == 1) "guest" else "guests"}, until about ${Tables.clock(Tables.end(s))}.", Look.inter(17f, W.Semibold), Look.ink)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.Bottom) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Label("How many")
                    // The party size starts at 2 and is limited to 1 through 60.
                    TCount(size, 1..60) { size = it }
                }
                TField(label = "Name (optional)", text = name, prompt = "Walk-in", width = 220f) { name = it }
                PillButton(if (saving) "Seating…" else "Seat them", "chair.lounge.fill", enabled = !saving, prominent = true) {
                    scope.launch {
                        // The catch waits nine seconds before clearing the message, and finally
                        // runs only after that, so after a failure the button stays disabled and
                        // reads "Seating…" for that time; only TServiceError is caught.
                        saving = true; problem = null
                        // A blank name is sent as null, and table may be null when the page was
                        // opened without one.
                        try { seated = Tables.walkIn(table, size, name.ifBlank { null }) }
                        catch (e: TServiceError) { problem = if (e == TServiceError.CONFLICT) "That table's just been taken. Choose another." else e.message; kotlinx.coroutines.delay(9000); problem = null }
                        finally { saving = false }
                    }
                }
            }
            problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        }
    }
}
