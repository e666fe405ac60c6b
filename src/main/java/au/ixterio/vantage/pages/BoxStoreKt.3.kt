package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// One order row: number, customer, day, item count, status and total.
// Canceled or refunded orders are drawn in a quieter ink.
@Composable
internal fun OrderRow(o: BoxStore.Order) {
    val (word, color) = progress(o)
    // Either field alone mutes the row.
    val quiet = o.status == "canceled" || o.paid == "refunded"
    Row(Modifier.padding(vertical = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(24f)), verticalAlignment = Alignment.CenterVertically) {
        // Fixed widths keep columns lined up across rows, so a missing number or count still takes
        // its slot as empty text.
        T(o.number?.let { "#$it" } ?: "", Look.inter(13f, W.Semibold, tabular = true), Look.ink2, Modifier.width(sdp(52f)), maxLines = 1)
        T(o.customer ?: "A customer", Look.inter(14f, W.Semibold), if (quiet) Look.ink2 else Look.ink, Modifier.weight(1f))
        T(day(o.at), Look.inter(13f), Look.ink2, Modifier.width(sdp(70f)), maxLines = 1)
        // One item reads "1 item"; any other count, zero included, reads "N items".
        T(o.items?.let { "${if (it == 1) "1 item" else "$it items"}" } ?: "", Look.inter(13f), Look.ink2, Modifier.width(sdp(56f)), maxLines = 1)
        Box(Modifier.width(sdp(96f)), contentAlignment = Alignment.TopStart) { DotWord(word, color) }
        Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) {
            // A missing total is shown as zero money rather than left blank, and muted rows fade
            // the total further than the name.
            T(BoxStore.money(o.total ?: 0.0, o.currency), Look.inter(14f, W.Semibold, tabular = true), if (quiet) Look.ink3 else Look.ink, maxLines = 1, softWrap = false)
        }
    }
}
