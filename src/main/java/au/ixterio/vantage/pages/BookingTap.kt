package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Run the tap for the booking, keep whatever problem it reports, clear the working marker, then bump the round. */
internal suspend fun bookingTap(
    bk: Tables.Booking,
    verb: String,
    problemState: MutableState<String?>,
    workingState: MutableState<String?>,
    roundState: MutableState<Int>,
) {
    val o = Tables.tap(bk.id, verb)
    // Assigned even when null, so a problem left by an earlier tap is cleared.
    problemState.value = o
    workingState.value = null
    // Bumped last, after the problem and working marker are already updated.
    roundState.value += 1
}
