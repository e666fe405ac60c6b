package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import java.time.ZonedDateTime

// The day timeline's body: hour rules with their labels, the "now" line on today,
// then one lane per table with its live bookings as tappable blocks.
@Composable
private fun BoxWithConstraintsScope.DayTimelineGrid(
    rows: Int,
    hours: List<ZonedDateTime>,
    nowTick: Instant,
    d: Tables.Day,
    a: ZonedDateTime,
    span: Double,
    startState: MutableState<ZonedDateTime>,
    b: Business,
    roundState: MutableState<Int>,
) {
    val nameW = sdp(64f)
    // Times map into the width left after the name column.
    val w = maxWidth - nameW
    // Rules run through the 24-unit header plus 44 per lane, e.g. 5 rows gives 244 before scaling.
    val lineH = sdp(rows * 44f + 24f)
    hours.forEachIndexed { i, h ->
        Box(Modifier.offset(x = x(nameW, w, a, span, h)).width(1.dp).height(lineH).background(Look.rule))
        // The last hour gets a rule but no label.
        if (i < hours.size - 1) {
            T(
                Tables.fmt(h, "ha").lowercase(),
                Look.inter(11.5f, W.Medium),
                Look.ink3,
                Modifier.offset(x = x(nameW, w, a, span, h) + 4.dp),
            )
        }
    }
    // The now line shows only when the viewed day is today.
    if (Tables.sameDay(startState.value, Tables.now())) {
        // Keyed on nowTick so the line is rebuilt on each tick and re-reads Tables.now(); the
        // viewed day is not changed by it.
        key(nowTick) {
            Box(
                Modifier.offset(x = x(nameW, w, a, span, Tables.now())).width(2.dp).height(lineH)
                    .background(Look.bad.copy(alpha = 0.7f))
            )
        }
    }
    // Lane i starts at 24 + 44i, below the hour labels.
    d.settings.tables.forEachIndexed { i, t ->
        val y = sdp(24f + i * 44f)
        T("Table " + t.name, Look.inter(13f, W.Semibold), Look.ink, Modifier.width(nameW).offset(y = y + sdp(12f)), 1)
        // Cancelled and released bookings are hidden. A booking holding several tables shows in
        // each of their lanes.
        d.bookings
            .filter { it.tables.contains(t.id) && !listOf("cancelled", "released").contains(it.status) }
            .forEach { bk ->
                val x0 = x(nameW, w, a, span, Tables.start(bk))
                val x1 = x(nameW, w, a, span, Tables.end(bk))
                val (_, colour) = Tables.statusWords(bk.status)
                // Seated bookings are inverted: ink fill, ink border and paper text.
                val seated = bk.status == "seated"
                // Blocks are inset 1dp on each side and kept at least 24dp wide so very short
                // bookings stay tappable. The click handler is remembered per business and
                // booking.
                Box(
                    Modifier.offset(x0 + 1.dp, y + sdp(4f))
                        .width(maxOf(24.dp, x1 - x0 - 2.dp))
                        .height(sdp(34f))
                        .press(onClick = remember(b, bk) {
                            {
                                open("Day", { roundState.value = roundState.value + 1 }) {
                                    BookingPage(b, bk.id)
                                }
                            }
                        })
                        .background(Look.sheet, RoundedCornerShape(8.dp))
                        .background(if (seated) Look.ink else colour.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                        .border(1.dp, if (seated) Look.ink else colour, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // First word of the name and the party size.
                    T(
                        bk.name.split(" ").first() + " \u00b7 " + bk.size,
                        Look.inter(12f, W.Semibold),
                        if (seated) Look.paper else Look.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
    }
}
