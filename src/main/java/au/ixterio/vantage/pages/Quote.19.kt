/*
 * Draws a one-month calendar card. The header arrows move a remembered first-of-month value, and a
 * Monday-first grid of day cells is built from it. Tapping an enabled day sends that date to pick.
 * The caller owns the selection and passes it back as chosen, which is then highlighted.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Month grid with previous and next navigation and day selection.
@Composable
fun MonthCalendar(chosen: LocalDate, allowPast: Boolean = false, pick: (LocalDate) -> Unit) {
  // Always the 1st of the shown month. remember has no keys, so a later change to chosen does not
  // move the displayed month.
  var month by remember { mutableStateOf(chosen.withDayOfMonth(1)) }
  Column(
    Modifier.width(sdp(330f))
      .softShadow(0.20f, 16f, 6f, 14.dp)
      .background(Look.sheet, RoundedCornerShape(14.dp))
      .border(1.dp, Look.rule2, RoundedCornerShape(14.dp))
      .padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The title uses the English locale, for example "March 2025".
      T(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", AU)), Look.inter(15f, W.Bold), Look.ink, modifier = Modifier.weight(1f))
      Box(Modifier.size(28.dp).press { month = month.minusMonths(1) }, contentAlignment = Alignment.Center) { SF("chevron.left", 12f, Look.ink2) }
      Box(Modifier.size(28.dp).press { month = month.plusMonths(1) }, contentAlignment = Alignment.Center) { SF("chevron.right", 12f, Look.ink2) }
    }
    Row { listOf("M", "T", "W", "T", "F", "S", "S").forEach { T(it, Look.inter(11.5f, W.Medium), Look.ink3, Modifier.weight(1f)) } }
    // Empty cells before day 1 so the grid starts on Monday
    val lead = month.dayOfWeek.value - 1
    val days = month.lengthOfMonth()
    // This is the ceiling of (lead + days) / 7. A 31-day month starting on Sunday has lead 6, so
    // (6 + 31 + 6) / 7 = 6 rows.
    val rows = (lead + days + 6) / 7
    for (w in 0 until rows) {
      Row {
        for (d in 0..6) {
          // Maps a grid cell to a day number. With lead 2, the first cell gives n = -1 and stays
          // blank, so only 1..days get content.
          val n = w * 7 + d - lead + 1
          Box(Modifier.weight(1f).height(32.dp), contentAlignment = Alignment.Center) {
            if (n in 1..days) {
              val date = month.withDayOfMonth(n)
              // Only highlights a day when chosen falls in the displayed month.
              val on = date == chosen
              // Uses the device's current date, and today itself counts as not past. A past day is
              // dimmed and its press is disabled.
              val past = !allowPast && date.isBefore(LocalDate.now())
              Box(Modifier.size(30.dp).background(if (on) Look.accent else Color.Transparent, CircleShape).press(enabled = !past) { pick(date) }, contentAlignment = Alignment.Center) {
                T(
                  "$n", Look.inter(13f, if (on) W.Bold else W.Regular, mono = true),
                  if (on) Look.onAccent else if (past) Look.ink3.copy(alpha = 0.5f) else Look.ink,
                )
              }
            }
          }
        }
      }
    }
  }
}

private val AU = Locale.ENGLISH
