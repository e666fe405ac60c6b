package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Month grid with previous and next month navigation and a day picker.
@Composable
private fun MonthCalendar(day: ZonedDateTime, pick: (ZonedDateTime) -> Unit) {
  var month by remember { mutableStateOf(day.toLocalDate().withDayOfMonth(1)) }
  // Follow the picked day when it moves to another month.
  LaunchedEffect(Tables.ymd(day)) {
    val d = day.withZoneSameInstant(Tables.zone).toLocalDate()
    // Assigns only when the month differs, so an unchanged month is left alone.
    if (d.withDayOfMonth(1) != month) month = d.withDayOfMonth(1)
  }
  val today = Tables.now().toLocalDate()
  val chosen = day.withZoneSameInstant(Tables.zone).toLocalDate()
  // Blank cells before the first day, weeks starting on Monday.
  val first = month.dayOfWeek.value - 1
  val cells: List<LocalDate?> =
    List(first) { null } + (0 until month.lengthOfMonth()).map { month.plusDays(it.toLong()) }
  Column(
    Modifier.background(Look.sheet, RoundedCornerShape(14.dp))
      .border(1.dp, Look.rule, RoundedCornerShape(14.dp)).padding(sdp(14f)),
    verticalArrangement = Arrangement.spacedBy(sdp(10f)), horizontalAlignment = Alignment.Start) {
    Row(Modifier.width(sdp(346f)), verticalAlignment = Alignment.CenterVertically) {
      T(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)),
        Look.inter(17f, W.Bold), Look.ink)
      Spacer(Modifier.weight(1f))
      // The back arrow is disabled and dimmed on today's month, so browsing cannot go before it.
      val atCurrent = month == today.withDayOfMonth(1)
      Box(Modifier.size(sdp(40f), sdp(36f)).alpha(if (atCurrent) 0.3f else 1f)
        .press(enabled = !atCurrent) { month = month.minusMonths(1) }, contentAlignment = Alignment.Center) {
        SF("chevron.left", 14f * s, Look.ink2)
      }
      Box(Modifier.size(sdp(40f), sdp(36f)).press { month = month.plusMonths(1) }, contentAlignment = Alignment.Center) {
        SF("chevron.right", 14f * s, Look.ink2)
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.Start) {
      Row(horizontalArrangement = Arrangement.spacedBy(sdp(4f)), verticalAlignment = Alignment.Top) {
        // Labels run Monday to Sunday, matching the offset in first.
        for (d in listOf("M", "T", "W", "T", "F", "S", "S")) {
          Box(Modifier.size(sdp(46f), sdp(24f)), contentAlignment = Alignment.Center) {
            T(d, Look.inter(13f, W.Semibold), Look.ink3)
          }
        }
      }
      // The last week may have fewer than 7 cells and is not padded.
      for (week in cells.chunked(7)) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(4f)), verticalAlignment = Alignment.Top) {
          for (date in week) {
            if (date == null) {
              Spacer(Modifier.size(sdp(46f), sdp(42f)))
              continue
            }
            // Days before today cannot be picked; today itself can.
            val isPast = date.isBefore(today)
            val selected = date == chosen
            val isToday = date == today
            Box(Modifier.size(sdp(46f), sdp(42f)).press(enabled = !isPast) {
              // Keeps the time of day of the current pick, read in Tables.zone, and moves only the
              // date.
              pick(date.atTime(day.withZoneSameInstant(Tables.zone).toLocalTime()).atZone(Tables.zone))
            }
              .background(when { selected -> Look.accent; isToday -> Look.rule; else -> Color.Transparent }, RoundedCornerShape(10.dp)),
              contentAlignment = Alignment.Center) {
              T(
                date.dayOfMonth.toString(),
                Look.inter(16f, if (!selected && !isToday) W.Medium else W.Bold, tabular = true),
                when { selected -> Look.onAccent; isPast -> Look.ink3.copy(alpha = 0.5f); else -> Look.ink },
              )
            }
          }
        }
      }
    }
  }
}
