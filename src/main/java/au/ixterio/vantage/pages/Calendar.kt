package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Micro-calendar — a single-month grid of six weeks.
// Prev/next steps month by month; outside month mode the week holding a
// highlighted date is shaded.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MiniMonth(
    anchor: LocalDate, highlight: Set<LocalDate>, mode: CalMode,
    hidden: Set<String>, round: Int, pick: (LocalDate) -> Unit,
) {
    // Always the first of a month; the prev and next steps keep it so.
    val shown = remember { mutableStateOf(anchor.withDayOfMonth(1)) }
    // Follow the anchor when it moves into another month.
    LaunchedEffect(anchor) {
        // Reset only when the month differs, so a new anchor inside the shown month leaves the
        // view alone.
        if (anchor.year != shown.value.year || anchor.month != shown.value.month)
            shown.value = anchor.withDayOfMonth(1)
    }
    val start = BoxCalendar.monday(shown.value)
    // Six rows of seven days, counted from the Monday BoxCalendar.monday gives for the first of
    // the shown month.
    val cells = (0 until 42).map { start.plusDays(it.toLong()) }
    // date → the sources busy on it.
    // Re-reads when the shown month or the round changes.
    val busy = remember { mutableStateOf<Map<LocalDate, List<String>>>(emptyMap()) }
    LaunchedEffect(shown.value, round) {
        BoxCalendar.span(cells.first(), cells.last().plusDays(1)).onSuccess { week ->
            val byDay = HashMap<LocalDate, MutableList<String>>()
            for (e in week.events) {
                // Events whose start doesn't parse are skipped.
                val from = BoxCalendar.instant(e.at)?.toLocalDate() ?: continue
                // All-day events mark each date from the start up to but not including the end
                // date; a start on the 3rd with an end on the 5th marks the 3rd and 4th. An
                // unparsable end marks one day. Timed events mark only their start date.
                val to = if (e.allDay)
                    BoxCalendar.instant(e.end)?.toLocalDate() ?: from.plusDays(1)
                else from.plusDays(1)
                var d = from
                // An end on or before the start marks no day.
                while (d.isBefore(to)) {
                    val sources = byDay.getOrPut(d) { mutableListOf() }
                    // A source is listed once per day, however many of its events fall there.
                    if (e.source !in sources) sources.add(e.source)
                    d = d.plusDays(1)
                }
            }
            busy.value = byDay.mapValues { ordered(it.value) }
        }
    }
    // The day cell under the pointer, if any.
    val hovered = remember { mutableStateOf<LocalDate?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(
                shown.value.format(DateTimeFormatter.ofPattern("MMMM yyyy",
                    Locale("en", "AU"))),
                Look.inter(13.5f, W.Bold), color = Look.ink, modifier = Modifier.weight(1f))
            Box(Modifier.press { shown.value = shown.value.minusMonths(1) }.padding(4.dp)) {
                SF("chevron.left", 10f, Look.ink2)
            }
            Box(Modifier.press { shown.value = shown.value.plusMonths(1) }.padding(4.dp)) {
                SF("chevron.right", 10f, Look.ink2)
            }
        }
        Row {
            listOf("M", "T", "W", "T", "F", "S", "S").forEach { h ->
                T(h, Look.inter(10.5f, W.Semibold), color = Look.ink3,
                    modifier = Modifier.weight(1f), align = TextAlign.Center)
            }
        }
        cells.chunked(7).forEach { week ->
            val selectedWeek = mode != CalMode.Month && week.any { it in highlight }
            Row(Modifier.background(if (selectedWeek) Look.rule else Color.Transparent)) {
                week.forEach { d ->
                    val inMonth = d.month == shown.value.month
                    val isToday = d == LocalDate.now()
                    // Busy sources that aren't hidden, at most three.
                    val dots = busy.value[d].orEmpty().filter { it !in hidden }.take(3)
                    Column(
                        Modifier.weight(1f)
                            .press { pick(d) }
                            .onPointerEvent(PointerEventType.Enter) {
                                hovered.value = d
                            }
                            .onPointerEvent(PointerEventType.Exit) {
                                // Clear only if this cell still holds the hover, so an Enter on
                                // the next cell that lands first isn't wiped.
                                if (hovered.value == d) {
                                    hovered.value = null
                                }
                            }
                            .padding(vertical = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Box(
                            Modifier.size(24.dp)
                                .background(
                                    when { isToday -> Look.accent; hovered.value == d -> Look.rule2; else -> Color.Transparent },
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            T(d.dayOfMonth.toString(),
                                Look.inter(11.5f, if (isToday) W.Bold else W.Medium),
                                color = if (isToday) Look.onAccent
                                        else if (inMonth) Look.ink else Look.ink3.copy(alpha = 0.6f))
                        }
                        // One dot per busy source, in that source's colour;
                        // faded for days outside the shown month.
                        Row(
                            Modifier.height(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            dots.forEach { src ->
                                Box(
                                    Modifier.size(4.dp)
                                        .background(BoxCalendar.colour(src).copy(alpha = if (inMonth) 1f else 0.45f), CircleShape)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
