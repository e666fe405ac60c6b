package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import java.time.Duration
import java.time.Instant

// Header actions of the kitchen page: the Upcoming pill (flagged when a big order is among the
// upcoming ones) and a label telling how long ago the kitchen state was read.
@Composable private fun RowScope.PageHeaderActions(
    kitchen: MutableState<Kitchen.State?>, b: Business,
    stamp: MutableState<Int>, readAt: MutableState<Instant?>, tick5: Instant,
  ) {
    val k = kitchen.value
    // No pill appears until kitchen state exists.
    if (k != null) {
      // keyed on the stamp so the pill is rebuilt whenever the stamp changes
      key(stamp.value) {
        // Checked against the current clock, not tick5, so this can use a different time than the
        // age label.
        val later = k.orders.filter { Kitchen.upcoming(it, Instant.now()) }
        val big = later.any { Kitchen.big(it) }
        val open = remember(b) { { PageStack.push("Kitchen") { UpcomingOrdersPage(b) } } }
        PillButton(if (later.isEmpty()) "Upcoming" else "Upcoming · ${later.size}", "calendar", big, onClick = open)
      }
    }
    val at = readAt.value
    if (at != null) {
      // Clamped at zero so a tick older than the read shows "Up to date", not a negative age; 125
      // s reads "Updated 2 min ago" because minutes round down.
      val sec = java.time.Duration.between(at, tick5).seconds.coerceAtLeast(0)
      T(when { sec < 10 -> "Up to date"; sec < 60 -> "Updated ${sec} s ago"; else -> "Updated ${sec / 60} min ago" },
        Look.inter(12.5f), Look.ink3, maxLines = 1, softWrap = false)
    }
  }
