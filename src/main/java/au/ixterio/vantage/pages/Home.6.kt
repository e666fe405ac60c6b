package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.data.PulseStats
import au.ixterio.vantage.data.StatDay
import au.ixterio.vantage.shell.hoursText
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BBars
import au.ixterio.vantage.ui.BMonogram
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.CountUp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val AU: Locale = Locale.ENGLISH

@Composable
private fun AgentDot(name: String) {
    BMonogram(name, 22f)
}

private fun whenText(ts: Double): String {
    val t = Instant.ofEpochMilli(ts.toLong()).atZone(zone())
    val today = LocalDate.now()
    val d = t.toLocalDate()
    return when {
        // Lowercasing turns the marker into "pm", giving e.g. "3:05 pm".
        d == today -> t.format(DateTimeFormatter.ofPattern("h:mm a", AU)).lowercase()
        d == today.minusDays(1) -> "Yesterday"
        else -> t.format(DateTimeFormatter.ofPattern("d MMM", AU))
    }
}

@Composable private fun Week(d: HomeData) {
    // with(MONDAY) picks the Monday of the current Monday–Sunday week, so on a Sunday it steps
    // back six days and the bars run M to S.
    val monday = LocalDate.now().with(DayOfWeek.MONDAY)
    val days = (0..6).map { monday.plusDays(it.toLong()) }
    // Index of today's bar; falls back to the last bar when today is not in the week.
    val todayAt = days.indexOf(LocalDate.now()).let { if (it < 0) 6 else it }
    // Time tracked (ms) per calendar day this week (0 for days with no data).
    val series: List<StatDay> = d.p.stats?.series ?: emptyList()
    // Several entries on the same date add together, and a null ms counts as zero.
    val perDay = days.map { day -> series.filter { dateOf(it.day) == day }.sumOf { it.ms ?: 0.0 } }
    BSectionTitle("This week")
    Row(Modifier.padding(top = sdp(14f)), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(sdp(36f))) {
        BBars(perDay, listOf("M", "T", "W", "T", "F", "S", "S"), todayAt, modifier = Modifier.width(sdp(330f)))
        Column(Modifier.padding(bottom = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.Start) {
            // The stats weekly total wins when present; the summed bars are only a fallback.
            CountUp(hoursText(d.p.stats?.weekThisMs ?: perDay.sum()), Look.inter(28f, W.Black), Look.ink)
            val done = d.p.stats?.weekThisDone ?: 0
            // A count of exactly 1 drops the "s"; 0 reads "things".
            T(
                "tracked · $done thing${if (done == 1) "" else "s"} shipped",
                Look.inter(13f),
                Look.ink3,
            )
        }
    }
}
