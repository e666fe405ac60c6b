package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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

// Day picker: a month header with previous and next controls, a row of weekday labels,
// and a grid of day cells.
@Composable private fun DayPick(day: LocalDate, pick: (LocalDate) -> Unit) {
    // Held as the first of the month so stepping by months never clamps, as January 31 to February
    // 28 would. Without a key, a later change to day does not move the shown month.
    val shown = remember { mutableStateOf(day.withDayOfMonth(1)) }
    val start = BoxCalendar.monday(shown.value)
    Column(Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(shown.value.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("en", "AU"))), Look.inter(12.5f, W.Bold), Look.ink, Modifier.weight(1f))
            Box(Modifier.press { shown.value = shown.value.minusMonths(1) }.padding(4.dp)) { SF("chevron.left", 10f, Look.ink2) }
            Box(Modifier.press { shown.value = shown.value.plusMonths(1) }.padding(4.dp)) { SF("chevron.right", 10f, Look.ink2) }
        }
        Row {
            // Labels run Monday first and must stay aligned with start.
            for (h in listOf("M", "T", "W", "T", "F", "S", "S"))
                T(h, Look.inter(10f, W.Semibold), Look.ink3, Modifier.weight(1f), align = TextAlign.Center)
        }
        // Six weeks of days, starting from the Monday of the shown month's first week.
        (0L..41L).map { start.plusDays(it) }.chunked(7).forEach { week ->
            Row {
                // Spill-over days from the adjacent months are still pickable.
                for (d in week) {
                    val picked = d == day
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(26.dp).background(if (picked) Look.accent else Color.Transparent, CircleShape)
                            .press { pick(d) },
                            contentAlignment = Alignment.Center) {
                            T(d.dayOfMonth.toString(), Look.inter(11.5f, if (picked || d == LocalDate.now()) W.Bold else W.Medium),
                                when {
                                    picked -> Look.onAccent
                                    // LocalDate.now() uses the system default time zone.
                                    d == LocalDate.now() -> Look.bad
                                    d.month == shown.value.month -> Look.ink
                                    else -> Look.ink3.copy(alpha = 0.6f)
                                })
                        }
                    }
                }
            }
        }
    }
}
