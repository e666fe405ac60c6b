package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixes weekday and month names to English whatever the device locale, so the go-live date reads
 * the same on every machine.
 */
private val AU: Locale = Locale.ENGLISH

@Composable
private fun Raise() {
    val st = QuoteStore
    // Whether the calendar is open lives only here, not in QuoteStore, so it starts closed each
    // time Raise is composed afresh.
    var calendar by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Go-live date", Look.inter(13.5f, W.Medium), Look.ink2,
                Modifier.weight(1f))
            Box {
                Row(
                    Modifier.height(sdp(32f)).background(Look.sunk, RoundedCornerShape(9.dp))
                        .press { calendar = true }
                        .padding(horizontal = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SF("calendar", 12f * s, Look.ink)
                    T(
                        st.goLive.format(DateTimeFormatter.ofPattern("EEE d MMMM yyyy", AU)),
                        Look.inter(13.5f, W.Medium, tabular = true),
                        Look.ink
                    )
                    SF("chevron.down", 10f * s, Look.ink3)
                }
                if (calendar) {
                    // The offset is scaled by s, so the calendar stays below the 32-high chip at
                    // any scale.
                    Popup(offset = IntOffset(0, (36f * s).toInt()),
                        onDismissRequest = { calendar = false },
                        properties = PopupProperties(focusable = true)) {
                        // Picking a day stores it in QuoteStore and closes the calendar in one
                        // step.
                        MonthCalendar(st.goLive) {
                            st.goLive = it
                            calendar = false
                        }
                    }
                }
            }
        }

        // Why the quote cannot be raised yet, or null when it can.
        val c = st.client
        // Checks run in order and only the first failing reason shows; the null client test must
        // come first because the later checks read c.
        val hold: String? = when {
            c == null -> "Choose a client first."
            // A missing email and an empty one both block raising the quote.
            str(c, "email").isNullOrEmpty() ->
                "${str(c, "business") ?: str(c, "name") ?: "The client"} has no email. Add one in Pulse first."
            list(st.quote, "lines").isEmpty() -> "Nothing is ticked yet."
            else -> null
        }
        if (hold != null) {
            T(hold, Look.inter(13.0f, W.Medium), Look.bad)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BPrimary("Process") {
                    PageStack.push("Quote") { QuoteEditor() }
                }
                BQuiet("Send a payment link") {
                    PageStack.push("Quote") { QuoteEditor() }
                }
                BQuiet("Save as draft") {
                    PageStack.push("Quote") { QuoteEditor() }
                }
            }
            T("Raising the invoice works in Vantage on the Mac for now; it comes to Windows once tested with you.",
                Look.inter(12.0f), Look.ink3)
        }
    }
}
