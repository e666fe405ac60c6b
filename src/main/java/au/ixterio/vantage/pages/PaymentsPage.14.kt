package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.util.Locale

private fun shown(state: PS, page: StripePage.Page): List<StripePage.Pay> {
    val needIds = needs(page).map { it.id }.toSet()
    // Lowercasing with Locale.ROOT keeps matching the same whatever the device language is. A
    // blank or all-space query matches every payment.
    val t = state.q.trim().lowercase(Locale.ROOT)
    // An unknown filter value shows everything. "refunded" also covers payments with status
    // "part".
    val f = { x: StripePage.Pay ->
        when (state.filter) {
            "needs" -> x.id in needIds
            "paid" -> x.status == "paid"
            "failed" -> x.status == "failed"
            "disputed" -> x.status == "disputed"
            "refunded" -> x.status == "refunded" || x.status == "part"
            else -> true
        }
    }
    // Null fields are dropped before joining, so the query can match across the space between two
    // fields. Payments with no parsable date sort after dated ones within each group.
    return page.payments.asSequence().filter(f).filter { x ->
        t.isEmpty() || listOfNotNull(x.who, x.email, x.ref, x.what, via(x), PW.money(x.amount))
            .joinToString(" ").lowercase(Locale.ROOT).contains(t)
    }.sortedWith(
        // Payments that need attention float to the top, then newest first.
        compareBy<StripePage.Pay> { if (it.id in needIds) 0 else 1 }
            .thenByDescending { PW.date(it.at)?.toInstant() }
    ).toList()
}

@Composable
private fun CustCard(name: String?, line: String, icon: String? = null) {
    Row(
        Modifier.fillMaxWidth().background(MS.field, RoundedCornerShape(sdp(14f)))
            .padding(horizontal = sdp(18f), vertical = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MAv(name, 38f, true, icon)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
            T(name ?: "A customer",
                Look.inter(14f, W.Bold), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            T(line,
                Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
