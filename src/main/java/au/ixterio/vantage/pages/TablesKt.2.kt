package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime

// The day timeline page keeps the chosen date, the loaded day and any problem in state and
// lays out the date stepper and the booking timeline.
@Composable
private fun DayTimelinePage(b: Business, from: ZonedDateTime) {
    val startState = remember { mutableStateOf(from) }
    var start by startState
    var got by remember { mutableStateOf<Tables.Day?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Passed down as state objects so the timeline can move the date or force a reload.
    val roundState = remember { mutableStateOf(0) }
    var round by roundState
    // Keyed on the calendar date rather than the full time, so only a change of day reloads;
    // bumping round reloads the same day again.
    LaunchedEffect(Tables.ymd(start), round) {
        Tables.day(start)
            .onSuccess { got = it; problem = null }
            .onFailure { problem = it.message }
    }
    TPage(b) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Day", Look.inter(30f, W.Black, (-0.9f)), Look.ink)
            Spacer(Modifier.weight(1f))
            TStepper(Tables.dayWords(start), { start = start.minusDays(1) },
                { start = start.plusDays(1) })
        }
        problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        // Until a day loads, only the header and any problem show.
        val day = got ?: return@TPage
        // Opening hours of the day, else the span covered by its bookings.
        val span = Tables.open(start, day.hours)
            ?: (if (day.bookings.isEmpty()) null
            else Tables.start(day.bookings.first()) to Tables.end(day.bookings.last()))
        if (span == null) {
            T("Closed that day.", Look.inter(14f), Look.ink3)
            return@TPage
        }
        val (a, z) = span
        // At least one second, so a span whose start equals its end never divides by zero; 9:00 to
        // 17:00 gives 28800.
        val total = kotlin.math.max(1L, java.time.Duration.between(a, z).seconds).toDouble()
        // Hour marks include the end when it falls on the hour: 9:00 to 17:00 gives nine marks.
        val hours = generateSequence(a) { it.plusHours(1) }.takeWhile { !it.isAfter(z) }.toList()
        val rows = day.settings.tables.size
        val nowTick = rememberTick(30)
        BCard(18f) {
            // 44 per table plus 30; five tables give 250.
            BoxWithConstraints(Modifier.fillMaxWidth().height(sdp(rows * 44f + 30f))) {
                dayBoxContent(rows, hours, nowTick, day, a, total, startState, b, roundState, this)
            }
        }
    }
}
