package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lists a table's bookings for the day, separated by hairlines. */
@Composable
private fun ColumnScope.DayBookings(mine: List<Tables.Booking>, d: Tables.Day, day: MutableState<ZonedDateTime>, table: Tables.Table, b: Business, round: MutableState<Int>) {
  // With no bookings, tell a closed day apart from an open one that is empty.
  if (mine.isEmpty()) T(if (Tables.open(day.value, d.hours) != null) "Nothing booked." else "Closed that day.", Look.inter(14f), Look.ink3)
  for ((i, bk) in mine.withIndex()) {
    // Only between rows, so no line sits above the first booking.
    if (i > 0) BHairline()
    BookingRow(bk) { openBooking(table, round, b, bk.id) }
  }
}

/** Marks the move as saving and starts moving the booking to the picked free time. */
private fun launchMove(scope: CoroutineScope, saving: MutableState<Boolean>, bk: Tables.Booking, done: () -> Unit, problem: MutableState<String?>, t: Tables.FreeTime) {
  // Set before launching so the saving state shows at once, not only once the coroutine starts.
  saving.value = true
  scope.launch {
    runCatching { Tables.move(bk, t) }
      .onSuccess { done() }
      .onFailure { problem.value = it.message }

    // Reached after both success and failure, because runCatching stops an error from ending the
    // coroutine early.
    saving.value = false
  }
}
