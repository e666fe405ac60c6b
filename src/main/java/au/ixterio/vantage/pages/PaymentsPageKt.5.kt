package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun ColumnScope.PayoutDetailContent(payout: StripePage.Payout, pays: List<StripePage.Pay>, part: StripePage.Part?) {
    payout.failure?.let { MHint(it, true) }
    MSection("What made it up", gap = 6f) {
        // Until part arrives, a waiting line shows instead of the breakdown.
        if (part != null) Lines(part.lines, "Paid out" to payout.amount)
        else T("Asking Stripe…", Look.inter(13f), Look.ink3)
    }
    // The whole section is left out when there are no payments.
    if (pays.isNotEmpty()) MSection("The payments in it") {
        // Joins only the non-null parts, so a payment with no who, ref or what gets an empty
        // label.
        Lines(pays.map { "${listOfNotNull(it.who, it.ref, it.what).joinToString(" · ")}" to it.amount }, null)
    }
    Box(androidx.compose.ui.Modifier.padding(top = sdp(12f))) {
        MState("Stripe pays out by itself every business day, a few days after each payment.", quiet = true)
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.CreatePageContent(st: PS, actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, summary: String, missing: Boolean) {
    // Takes all width left after the buttons, so Cancel and the actions stay at the row's end
    // while long text ellipsizes at two lines.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
        // An empty summary adds no line; missing switches it to the fainter ink.
        if (summary.isNotEmpty()) T(summary, Look.inter(13f), if (missing) Look.ink3 else Look.ink2, maxLines = 2, overflow = TextOverflow.Ellipsis)
        st.problem?.let { T(it, Look.inter(12.5f, W.Semibold), Look.bad, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(sdp(12f)))
    MBtn("Cancel") { st.back() }
    actions()
}
