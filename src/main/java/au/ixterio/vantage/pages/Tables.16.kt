package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Draws one booking row in the tables list.
@Composable
private fun BookingRow(bk: Tables.Booking, showDay: Boolean = false, open: () -> Unit) {
    val (word, colour) = Tables.statusWords(bk.status)
    val st = Tables.start(bk)
    // The whole row, not just the chevron, opens the booking.
    Row(Modifier.fillMaxWidth().press(onClick = open).padding(horizontal = 4.dp, vertical = 11f.sdp()), horizontalArrangement = Arrangement.spacedBy(14f.sdp()), verticalAlignment = Alignment.CenterVertically) {
        // Time
        T(if (showDay) "${Tables.dayWords(st)} ${Tables.clock(st)}" else Tables.clock(st), Look.inter(14f, W.Bold, tabular = true), Look.ink, modifier = Modifier.width(if (showDay) 150f.sdp() else 70f.sdp()), maxLines = 1)
        // Name + guests + notes
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                T(bk.name, Look.inter(14.5f, W.Semibold), Look.ink, maxLines = 1)
                // Only a size of exactly 1 reads "guest"; zero reads "0 guests".
                T("${bk.size} ${if (bk.size == 1) "guest" else "guests"}", Look.inter(13f), Look.ink3, maxLines = 1, softWrap = false)
                // Bookings of six or more guests get a "Group" pill; a 50 percent corner shape
                // fully rounds its ends, tinted with accent2 at 12% alpha.
                if (bk.size >= 6) T("Group", Look.inter(11.5f, W.Bold), Look.accent2, modifier = Modifier.background(Look.accent2.copy(alpha = 0.12f), RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 2.dp))
            }
            // Null or empty notes draw nothing, so the row keeps a single text line.
            bk.notes?.takeIf { it.isNotEmpty() }?.let { T(it, Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        T("Table ${Tables.tableNames(bk)}", Look.inter(13f), Look.ink2, maxLines = 1, softWrap = false)
        // The fixed width keeps the status dots in one aligned column down the list, whatever the
        // word's length.
        Box(modifier = Modifier.width(150f.sdp()), contentAlignment = Alignment.TopStart) { DotWord(word, colour) }
        SF("chevron.right", 11f * s, Look.ink3)
    }
}
