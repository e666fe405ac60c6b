package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Body of the new-invoice screen: the quote picker, the client box, the invoice lines, the GST tick
// and the due-date segment.
@Composable
private fun ColumnScope.NewInvoiceContent(
    p: StripePage.Page,
    st: PS,
    due: String,
    sums: List<Pair<String, Double>>,
    pays: String,
    total: Int,
    typing: Boolean,
    quote: StripePage.QuoteRow?,
    before: Int,
) {
    if (p.quotes.isNotEmpty()) {
        H3("From which quote", first = true)
        Column(Modifier.padding(top = sdp(4f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            p.quotes.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                    row.forEach { qt ->
                        Way(
                            "${qt.id} · ${qt.who ?: ""}",
                            "${PW.cents(qt.lines.sumOf { it.cents })} before GST",
                            "doc.text",
                            on = st.invQuote == qt.id,
                            modifier = Modifier.weight(1f),
                        ) { st.invQuote = qt.id }
                    }
                    // Pads a short last row with empty weighted spacers so each card keeps a third
                    // of the width; five quotes give rows of 3 and 2, and the second row gets one
                    // spacer.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
            MHint("Accepted quotes from Quotes. The lines come across as they are.")
            // Stores the string "typed" in invQuote in place of a quote id, so no quote card shows
            // as selected.
            T("Type the lines instead",
                Look.inter(12.5f, W.Semibold).copy(textDecoration = TextDecoration.Underline),
                Look.ink2,
                modifier = Modifier.padding(top = sdp(6f)).press { st.invQuote = "typed" })
        }
    }

    if (typing) {
        // This heading is first only when the quote picker above is absent.
        H3("Who it's for", first = p.quotes.isEmpty())
        Box(Modifier.padding(top = sdp(4f))) {
            ClientBox(st, p, st.invClient, st.invName, st.invEmail) { id, n, e ->
                st.invClient = id; st.invName = n; st.invEmail = e
            }
        }
    }
    H3("What's on it")
    if (typing) {
        Column(Modifier.padding(top = sdp(4f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            st.invLines.forEach { l ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                    MField(what = "What it's for, for example: Voice agent setup",
                        text = l.what, onChange = { l.what = it }, modifier = Modifier.weight(1f))
                    MField(what = "$0.00", text = l.amount, onChange = { l.amount = it },
                        modifier = Modifier.width(sdp(130f)), mono = true)
                    // The remove button only appears with two or more lines, so it can never empty
                    // the list.
                    if (st.invLines.size > 1) {
                        // Removes by id rather than by position.
                        Box(Modifier.press { st.invLines.removeAll { x -> x.id == l.id } }) { SF("minus.circle", 11f * s, Look.ink3) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
                modifier = Modifier.press { st.invLines.add(InvDraftLine()) }) {
                SF("plus", 10f * s, Look.ink2)
                T("Add a line", Look.inter(12.5f, W.Semibold), Look.ink2)
            }
        }
    }
    if (quote != null || before > 0) {
        // total is in cents and is shown in dollars, so 12345 becomes 123.45.
        Box(Modifier.padding(top = sdp(6f))) { Lines(sums, pays to total / 100.0) }
    } else if (p.quotes.isNotEmpty() && st.invQuote == null) {
        MHint("Pick a quote to see its lines.")
    }

    Box(Modifier.padding(top = sdp(12f))) {
        MTick("Add GST (10%) on top", on = st.invGst) { st.invGst = !st.invGst }
    }
    H3("When it's due")
    Box(Modifier.padding(top = sdp(8f))) {
        // The stored value is the key ("7", "14" or "30"), not the label.
        MSeg(listOf("7" to "In 7 days", "14" to "In 14 days", "30" to "In 30 days"),
            selected = st.invDue) { st.invDue = it }
    }
    MHint("Due $due. Stripe sends the reminders.")
}
