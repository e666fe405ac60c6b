package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime

// One row for an upcoming preorder: due time and start time, order details and lines, total.
@Composable
private fun UpcomingRow(o: Kitchen.Order) {
    // When preorderFor gives no date, the row falls back to the current time, so both the due and
    // start times show now rather than being left blank.
    val t = CafeHome.date(o.preorderFor) ?: ZonedDateTime.now()
    val time = CafeHome.clock(t)
    Row(
            Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(18f)),
            verticalAlignment = Alignment.Top
    ) {
        // A fixed width keeps the times aligned from row to row.
        Column(Modifier.width(sdp(92f)), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            T(time, Look.inter(16f, w = W.Black, caps = true), Look.ink)
            // Start time is shown 15 minutes before the preorder time.
            T("start " + CafeHome.clock(t.minusMinutes(15)), Look.inter(12f), Look.ink3)
        }
        // Weight takes the remaining width, pushing the total to the far edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                T(o.id, Look.inter(14f, w = W.Bold, caps = true), Look.ink)
                T(Kitchen.firstName(o), Look.inter(14f, w = W.Semibold), Look.ink)
                if (Kitchen.big(o)) BigOrderBadge(Kitchen.items(o))
            }
            o.lines.forEach { l ->
                val q = l.qty ?: 1
                // The separator is added only when options exist, so lines without options end at
                // the name.
                val opts = if (l.options.isEmpty()) "" else " · " + l.options.joinToString(", ")
                T("$q × ${l.name}$opts", Look.inter(13.5f), Look.ink2)
            }
        }
        T(Kitchen.money(o.total), Look.inter(14f, w = W.Semibold, caps = true), Look.ink)
    }
}
