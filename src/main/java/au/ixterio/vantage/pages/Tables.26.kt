package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

// ── the free-time choices for a booking, as a grid of tappable chips ────────────
@Composable
private fun TimeChips(times: Tables.Times?, picked: String?, pick: (Tables.FreeTime) -> Unit) {
    // A null value means the times have not arrived yet, so a spinner shows instead of an
    // empty-day message.
    if (times == null) { Spinner(); return }
    val open = times.times
    if (open.isEmpty()) {
        // The reason is matched as exact text, apart from the "no table" prefix. A null or unknown
        // reason gets the generic line.
        val line = when {
            times.why == "closed that day"          -> "Closed that day."
            times.why == "bookings are off"         -> "Bookings are off. Turn them on in Set up tables."
            times.why?.startsWith("no table") == true -> "No table seats that many."
            else                                    -> "Nothing free that day."
        }
        T(line, Look.inter(17f), Look.ink3); return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap  = sdp(10f)
        // as many chip columns as fit the width, at least one
        val cols = maxOf(1, ((maxWidth + gap) / (sdp(104f) + gap)).toInt())
        Column(verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start) {
            // Times are sorted by their `at` string and then filled row by row.
            open.sortedBy { it.at }.chunked(cols).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { f ->
                        val d = Tables.date(f.at) ?: Tables.now()
                        // Selection compares `at` strings, not parsed dates.
                        val sel = picked == f.at
                        Box(Modifier.weight(1f).height(sdp(48f))
                            .press { pick(f) }
                            .background(if (sel) Look.accent else Look.rule, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center) {
                            T(Tables.clock(d), Look.inter(17f, W.Semibold, italic = true),
                                if (sel) Look.onAccent else Look.ink, maxLines = 1, softWrap = false)
                        }
                    }
                    // pad a short last row so its chips keep the same width
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
