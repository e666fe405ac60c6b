package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Move the booking to the chosen free time; call [done] when no problem came back, otherwise keep the problem. */
internal suspend fun moveBooking(
    bk: Tables.Booking,
    t: Tables.FreeTime,
    done: () -> Unit,
    problemState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    val o = Tables.move(bk.id, t.at)
    problemState.value = o
    savingState.value = false
    // Checked after saving is cleared, so done() runs with the form no longer busy.
    if (problemState.value == null) done()
}
