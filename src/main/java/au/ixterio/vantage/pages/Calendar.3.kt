package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.LocalDate

/**
 * The 6-week month grid. The row height is the available height split six ways, so every
 * week fills the space. Each cell lists as many events as fit; the rest fold into "N more".
 */
@Composable
private fun MonthGrid(
    days: List<LocalDate>,
    anchor: LocalDate,
    events: List<BoxCalendar.Event>,
    selected: String?,
    open: (BoxCalendar.Event) -> Unit,
    pickDay: (LocalDate) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier) {
            for (h in listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")) {
                T(
                    h, Look.inter(12f, W.Medium), Look.ink3,
                    Modifier.weight(1f).padding(top = 8.dp, end = 10.dp, bottom = 8.dp),
                    textAlign = TextAlign.End,
                )
            }
        }
        BHairline()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // This is the dp height left under the header and hairline. Six weeks fill it exactly;
            // fewer chunks in days leave space at the bottom.
            val weekH = maxHeight.value / 6
            Column(Modifier) {
                // Each chunk of seven is one row under the Mon..Sun header, so days must start on
                // a Monday and come in whole weeks for the columns to line up.
                for (week in days.chunked(7)) {
                    Row(Modifier.height(weekH.dp)) {
                        for (d in week) {
                            // Only the month is compared. Leading and trailing days from
                            // neighbouring months get the shaded background and a dimmed number.
                            val inMonth = d.month == anchor.month
                            // This uses the system default zone and is read again for every cell
                            // on each recomposition.
                            val today = d == LocalDate.now()
                            // all-day events show on every day they span; timed events are
                            // filed by the day they start. spans first, then times.
                            val mine = events
                                .filter { if (it.allDay) covers(it, d) else BoxCalendar.instant(it.at)?.toLocalDate() == d }
                                .sortedWith(compareBy({ if (it.allDay) 0 else 1 }, { it.at }))
                            // stack what fits on its own lines, and fold the rest into the
                            // "N more" line.
                            val maxRows = maxOf(0, ((weekH - 30) / 18).toInt())
                            // When the events overflow, one row is kept for the "N more" line. For
                            // example, weekH 120 gives maxRows (120 - 30) / 18 = 5, so 8 events
                            // show 4 and fold the rest.
                            val shown = if (mine.size > maxRows) maxOf(0, maxRows - 1) else maxRows
                            Column(
                                Modifier.weight(1f).fillMaxHeight()
                                    .background(if (inMonth) Color.Transparent else Look.rule.copy(alpha = 0.35f))
                                    // a tap on the day picks that day
                                    .pointerInput(d) { detectTapGestures { pickDay(d) } }
                                    .padding(5.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Row(Modifier) {
                                    Spacer(Modifier.weight(1f))
                                    Box(
                                        Modifier.size(24.dp)
                                            .background(if (today) Look.accent else Color.Transparent, CircleShape),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        T(
                                            "${d.dayOfMonth}", Look.inter(12.5f, if (today) W.Bold else W.Medium),
                                            if (today) Look.onAccent else if (inMonth) Look.ink else Look.ink3.copy(alpha = 0.6f),
                                        )
                                    }
                                }
                                for (e in mine.take(shown)) {
                                    // all-day events read as a slim colour bar: the source
                                    // colour filling the chip, white text, no dot. timed events keep the
                                    // dot + title.
                                    if (e.allDay) Box(
                                        Modifier.fillMaxWidth().heightIn(min = 16.dp)
                                            .background(BoxCalendar.colour(e.source), RoundedCornerShape(3.dp))
                                            .press { open(e) }
                                            .padding(horizontal = 5.dp),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        T(
                                            e.title, Look.inter(11f, W.Semibold), Color.White,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                                        )
                                    } else Row(
                                        Modifier.fillMaxWidth().press { open(e) },
                                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The dot uses the same source colour as the all-day bar,
                                        // so both kinds of event read as one calendar.
                                        Box(Modifier.size(6.dp).background(BoxCalendar.colour(e.source), CircleShape))
                                        T(
                                            e.title, Look.inter(11f, if (selected == e.key) W.Bold else W.Medium),
                                            Look.ink,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                                        )
                                    }
                                }
                                // tapping the overflow line picks the day
                                if (mine.size > maxRows && maxRows > 0)
                                    // The count equals mine.size - shown, the events not listed.
                                    // With maxRows 5 and 8 events that is 8 - 5 + 1 = 4. When
                                    // maxRows is 0 nothing fits, so neither events nor this line
                                    // appear.
                                    T(
                                        "${mine.size - maxRows + 1} more", Look.inter(10.5f, W.Semibold), Look.ink3,
                                        Modifier.press { pickDay(d) },
                                    )
                            }
                            // a rule between the columns
                            Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule))
                        }
                    }
                    // A hairline closes every week, including the last one.
                    BHairline()
                }
            }
        }
    }
}
