package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.Pair

/** Custom date picker (themed) — chips + a month calendar, fires pick on select. */
@Composable
private fun DayPick(
    day: LocalDate,
    min: LocalDate,
    quick: List<Pair<String, Long>>,
    modifier: Modifier = Modifier,
    pick: (LocalDate) -> Unit,
) {
    // Calendar starts closed; the "Custom…" chip toggles it.
    val open = remember { mutableStateOf(false) }
    // Keyed on day, so the shown month snaps back to the selected day's month whenever the
    // selection changes; otherwise navigation persists across recompositions.
    val m = remember(day) { mutableStateOf(YearMonth.from(day)) }
    val today = MoneySend.today()
    // True when the selected day matches none of the quick offsets.
    val picked = quick.none { day == today.plusDays(it.second) }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
            verticalArrangement = Arrangement.spacedBy(sdp(6f)),
        ) {
            quick.forEach { (label, offset) ->
                val d = today.plusDays(offset)
                // A chip is highlighted when its offset from today lands on the selected day.
                val on = d == day
                MsButton(label, if (on) MsVariant.Primary else MsVariant.Ghost,
                    onClick = { pick(d); open.value = false },
                    shape = RoundedCornerShape(sdp(8f)))
            }
            // Custom only opens or closes the calendar; a date is picked from the grid.
            MsButton("Custom…",
                if (picked) MsVariant.Primary else MsVariant.Ghost,
                onClick = { open.value = !open.value },
                shape = RoundedCornerShape(sdp(8f)))
        }
        if (open.value) {
            Column(
                Modifier.padding(top = sdp(6f)).width(sdp(280f))
                    .background(Look.plate, RoundedCornerShape(sdp(12f))).padding(sdp(10f)),
                verticalArrangement = Arrangement.spacedBy(sdp(4f)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Month nav
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Going back stops at min's month; going forward has no limit.
                    val canBack = m.value.isAfter(YearMonth.from(min))
                    Box(Modifier.size(sdp(28f)).alpha(if (canBack) 1f else 0.3f)
                        .press(enabled = canBack, onClick = { m.value = m.value.minusMonths(1) }),
                        contentAlignment = Alignment.Center) {
                        SF("chevron.left", 12f * s, Look.ink2)
                    }
                    // Fixed to Locale.US, so the month name does not follow the device language.
                    T(m.value.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)),
                        Look.inter(13.5f, W.Semibold), Look.ink, Modifier.weight(1f), textAlign = TextAlign.Center)
                    Box(Modifier.size(sdp(28f)).press(onClick = { m.value = m.value.plusMonths(1) }),
                        contentAlignment = Alignment.Center) {
                        SF("chevron.right", 12f * s, Look.ink2)
                    }
                }
                // Day-of-week header
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Monday-first to match lead above.
                    listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                        T(it, Look.inter(11.5f, W.Semibold), Look.ink3, Modifier.weight(1f),
                            textAlign = TextAlign.Center)
                    }
                }
                // Day grid (Mon-first)
                val first = m.value.atDay(1)
                // dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so lead is 0 to 6 blank cells; a
                // month starting on Wednesday gets 2.
                val lead = (first.dayOfWeek.value - 1) // Mon = 0
                val days = (1..m.value.lengthOfMonth()).map { m.value.atDay(it) }
                // Leading nulls shift day 1 under its weekday column; a 31-day month starting
                // Sunday needs 6 + 31 = 37 cells, or 6 rows.
                val cells: List<LocalDate?> = List(lead) { null } + days
                cells.chunked(7).forEach { week ->
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        for (i in 0 until 7) {
                            // chunked leaves the last week short, so getOrNull pads its trailing
                            // columns with blank cells.
                            val d = week.getOrNull(i)
                            // Blank cells and days before min cannot be pressed; min itself stays
                            // selectable.
                            val enabled = d != null && !d.isBefore(min)
                            // Only highlights when the selected day falls in the month on screen.
                            val isSel = d == day
                            Box(
                                Modifier.weight(1f).height(sdp(30f)).padding(sdp(1f))
                                    .background(if (isSel) Look.accent else Color.Transparent, RoundedCornerShape(sdp(8f)))
                                    .press(enabled = enabled, onClick = { if (d != null) { pick(d); open.value = false } }),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Blank cells still take their weighted box so the seven columns
                                // stay aligned.
                                if (d != null) T(
                                    d.dayOfMonth.toString(),
                                    Look.inter(12.5f, if (isSel) W.Bold else W.Regular),
                                    when { isSel -> Look.onAccent; enabled -> Look.ink; else -> Look.ink3.copy(alpha = 0.5f) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
