package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import java.time.Duration
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun bookingPageMoving(moving: MutableState<Boolean>): Boolean {
    return moving.value
}

private fun setBookingPageMoving(moving: MutableState<Boolean>, value: Boolean) {
    moving.value = value
}

internal fun bookingPageRound(round: MutableState<Int>): Int {
    return round.value
}

internal fun setBookingPageRound(round: MutableState<Int>, value: Int) {
    round.value = value
}

private fun moveBookingDay(day: MutableState<ZonedDateTime>): ZonedDateTime {
    return day.value
}

private fun setMoveBookingDay(day: MutableState<ZonedDateTime>, value: ZonedDateTime) {
    day.value = value
}

private fun moveBookingTimes(times: MutableState<Tables.Times?>): Tables.Times? {
    return times.value
}

private fun setMoveBookingTimes(times: MutableState<Tables.Times?>, value: Tables.Times?) {
    times.value = value
}

internal fun moveBookingProblem(problem: MutableState<String?>): String? {
    return problem.value
}

internal fun setMoveBookingProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun moveBookingSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

internal fun setMoveBookingSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

// Horizontal position of time t: the name column width plus t's share (clamped to 0..1) of the span after a.
private fun dayTimelineOffset(nameW: Dp, w: Dp, a: ZonedDateTime, span: Double, t: ZonedDateTime): Dp {
    // Span is in seconds. For example, with a span of 3600 and t 30 minutes after a, f is 0.5 and
    // the result is nameW plus half of w. Times before a map to nameW, and times after a plus span
    // map to nameW plus w.
    val f = (Duration.between(a, t).seconds / span).coerceIn(0.0, 1.0).toFloat()
    return nameW + w * f
}

private fun dayTimelineStart(start: MutableState<ZonedDateTime>): ZonedDateTime {
    return start.value
}

private fun setDayTimelineStart(start: MutableState<ZonedDateTime>, value: ZonedDateTime) {
    start.value = value
}

private fun dayTimelineGot(got: MutableState<Tables.Day?>): Tables.Day? {
    return got.value
}

private fun setDayTimelineGot(got: MutableState<Tables.Day?>, value: Tables.Day?) {
    got.value = value
}

private fun dayTimelineProblem(problem: MutableState<String?>): String? {
    return problem.value
}

private fun setDayTimelineProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun dayTimelineRound(round: MutableState<Int>): Int {
    return round.value
}

private fun setDayTimelineRound(round: MutableState<Int>, value: Int) {
    round.value = value
}

private fun bookingsListGot(got: MutableState<Tables.Day?>): Tables.Day? {
    return got.value
}

private fun setBookingsListGot(got: MutableState<Tables.Day?>, value: Tables.Day?) {
    got.value = value
}

private fun bookingsListProblem(problem: MutableState<String?>): String? {
    return problem.value
}

private fun setBookingsListProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun bookingsListRound(round: MutableState<Int>): Int {
    return round.value
}

private fun setBookingsListRound(round: MutableState<Int>, value: Int) {
    round.value = value
}

private fun newBookingDay(day: MutableState<ZonedDateTime?>): ZonedDateTime? {
    return day.value
}

private fun setNewBookingDay(day: MutableState<ZonedDateTime?>, value: ZonedDateTime?) {
    day.value = value
}

private fun newBookingSize(size: MutableState<Int>): Int {
    return size.value
}

private fun setNewBookingSize(size: MutableState<Int>, value: Int) {
    size.value = value
}

private fun newBookingTimes(times: MutableState<Tables.Times?>): Tables.Times? {
    return times.value
}

private fun setNewBookingTimes(times: MutableState<Tables.Times?>, value: Tables.Times?) {
    times.value = value
}

private fun newBookingPicked(picked: MutableState<Tables.FreeTime?>): Tables.FreeTime? {
    return picked.value
}

private fun setNewBookingPicked(picked: MutableState<Tables.FreeTime?>, value: Tables.FreeTime?) {
    picked.value = value
}

private fun newBookingName(name: MutableState<String>): String {
    return name.value
}

private fun setNewBookingName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun newBookingPhone(phone: MutableState<String>): String {
    return phone.value
}

private fun setNewBookingPhone(phone: MutableState<String>, value: String) {
    phone.value = value
}

private fun newBookingNotes(notes: MutableState<String>): String {
    return notes.value
}

private fun setNewBookingNotes(notes: MutableState<String>, value: String) {
    notes.value = value
}

private fun newBookingProblem(problem: MutableState<String?>): String? {
    return problem.value
}

private fun setNewBookingProblem(problem: MutableState<String?>, value: String?) {
    problem.value = value
}

private fun newBookingSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

private fun setNewBookingSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun newBookingMade(made: MutableState<Tables.Booking?>): Tables.Booking? {
    return made.value
}

private fun setNewBookingMade(made: MutableState<Tables.Booking?>, value: Tables.Booking?) {
    made.value = value
}

private fun bookNewBooking(
    scope: CoroutineScope,
    picked: MutableState<Tables.FreeTime?>,
    saving: MutableState<Boolean>,
    phone: MutableState<String>,
    table: String?,
    name: MutableState<String>,
    size: MutableState<Int>,
    notes: MutableState<String>,
    made: MutableState<Tables.Booking?>,
    problem: MutableState<String?>
) {
    try {
        // With no free time picked this returns before the saving flag is touched, so nothing is
        // sent.
        val p = newBookingPicked(picked) ?: return
        // Saving is set before the launch and only cleared inside the coroutine once a result
        // arrives.
        setNewBookingSaving(saving, true)
        // Keep only digits and '+', and turn a leading 0 into the +61 country code.
        val mobile = newBookingPhone(phone).filter { it.isDigit() || it == '+' }
        // For example "0412 345 678" is filtered to "0412345678" and becomes "+61412345678"; a
        // number already starting with "+" is left unchanged.
        val e164 = if (mobile.startsWith("0")) "+61" + mobile.drop(1) else mobile
        // The picked slot and the phone number are fixed before launching, but name, size and
        // notes are read only when the coroutine runs, so edits made in between are what gets
        // booked.
        scope.launch {
            // An empty phone after filtering is sent as null, and a null table sends null rather
            // than an empty list, otherwise a one-item list.
            val b = Tables.book(
                name = newBookingName(name).trim(),
                phone = e164.ifEmpty { null },
                size = newBookingSize(size),
                at = p.at,
                notes = newBookingNotes(notes),
                tables = table?.let { listOf(it) })
            val oops = b.exceptionOrNull()
            if (oops != null) {
                // On failure the made booking is left as it was and only the problem text changes.
                setNewBookingProblem(problem, oops.message)
            } else {
                setNewBookingMade(made, b.getOrNull())
            }
            // Cleared on both success and failure, so saving ends up false once the result is
            // handled.
            setNewBookingSaving(saving, false)
        }
    } catch (t: Throwable) {
        throw rethrow(t)
    }
}
