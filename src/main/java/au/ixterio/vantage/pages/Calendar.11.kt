package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

private fun readEnd(end: MutableState<LocalDateTime>): LocalDateTime = end.value
private fun writeEnd(end: MutableState<LocalDateTime>, time: LocalDateTime) { end.value = time }

private fun readAllDay(allDay: MutableState<Boolean>): Boolean = allDay.value
private fun writeAllDay(allDay: MutableState<Boolean>, on: Boolean) { allDay.value = on }

private fun readPlace(place: MutableState<String>): String = place.value
private fun writePlace(place: MutableState<String>, s: String) { place.value = s }

private fun readNotes(notes: MutableState<String>): String = notes.value
private fun writeNotes(notes: MutableState<String>, s: String) { notes.value = s }

private fun readOpened(opened: MutableState<String?>): String? = opened.value
private fun writeOpened(opened: MutableState<String?>, s: String?) { opened.value = s }

// True while a send is in flight.
private fun readWorking(working: MutableState<Boolean>): Boolean = working.value
private fun writeWorking(working: MutableState<Boolean>, z: Boolean) { working.value = z }

// The message of the last failed send; null when there is none.
private fun readProblem(problem: MutableState<String?>): String? = problem.value
private fun writeProblem(problem: MutableState<String?>, s: String?) { problem.value = s }

private fun readConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value
private fun writeConfirm(confirm: MutableState<Boolean>, z: Boolean) { confirm.value = z }

// Moving the panel's start shifts the end by the same amount, so the span is kept.
private fun setSidePanelStart(start: MutableState<LocalDateTime>, end: MutableState<LocalDateTime>, n: LocalDateTime) {
    // The shift must be taken before the start is overwritten, or it would always be zero. It is
    // negative when the start moves earlier.
    val shift = Duration.between(readStart(start), n)
    writeStart(start, n)
    writeEnd(end, readEnd(end).plus(shift))
}

// Reset to a sensible span each way: all-day snaps to the day's start, timed to 9:00 for one hour.
private fun setSidePanelAllDay(allDay: MutableState<Boolean>, start: MutableState<LocalDateTime>, end: MutableState<LocalDateTime>, on: Boolean) {
    writeAllDay(allDay, on)
    if (on) {
        writeStart(start, readStart(start).toLocalDate().atStartOfDay())
        // This reads the start just written, so the end lands on the new midnight and not the old
        // time.
        writeEnd(end, readStart(start))
    } else {
        writeStart(start, readStart(start).toLocalDate().atTime(9, 0))
        // This reads the 9:00 start written above, so the span is exactly one hour.
        writeEnd(end, readStart(start).plusHours(1))
    }
}

// An all-day event sends the dates it covers — `at` the first, `end` the day AFTER the last —
// and nothing timed. A timed event sends both instants, with the end at least an hour after
// the start when it is not after it.
private fun sidePanelFields(
    zone: ZoneId,
    allDay: MutableState<Boolean>,
    start: MutableState<LocalDateTime>,
    end: MutableState<LocalDateTime>,
    f: JsonObjectBuilder,
) {
    if (allDay.value) {
        f.put("allDay", true)
        f.put("at", start.value.toLocalDate().toString())
        // The end date is exclusive, and maxOf keeps it from falling before the start. For
        // example, start 3 Mar with end 1 Mar sends end 4 Mar, a one-day event.
        f.put("end", maxOf(end.value.toLocalDate(), start.value.toLocalDate()).plusDays(1).toString())
    } else {
        // The local time is turned into an instant in the given zone, so the same wall-clock time
        // can send different instants in different zones.
        f.put("at", start.value.atZone(zone).toInstant().toString())
        // An end equal to or before the start becomes start plus one hour. For example, 10:00 to
        // 10:00 sends 10:00 to 11:00.
        val endLdt = if (end.value.isAfter(start.value)) end.value else start.value.plusHours(1)
        f.put("end", endLdt.atZone(zone).toInstant().toString())
    }
}

// Send a panel's body; on success call done, on failure keep the error's message.
private fun sendFromSidePanel(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    done: () -> Unit,
    path: String,
    body: JsonObject,
) {
    // Both flags are set before launching, so the in-flight state shows at once and any earlier
    // error is cleared.
    writeWorking(working, true)
    writeProblem(problem, null)
    scope.launch {
        BoxCalendar.post(path, body).fold(
            onSuccess = { done() },
            onFailure = { writeProblem(problem, it.message) },
        )
        // This runs after either branch, so working ends false on success and on failure alike.
        writeWorking(working, false)
    }
}

// A chip that opens its item. Tapping the open chip again closes it.
@Composable
private fun whenRowChip(opened: String?, open: (String?) -> Unit, text: String, id: String) {
    // Only the chip whose id matches opened is shown as on. Tapping it sends null.
    val on = opened == id
    Box(
        Modifier.height(28.dp).background(if (on) Look.accent else Look.rule, RoundedCornerShape(7.dp))
            .press { open(if (on) null else id) }.padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, Look.inter(13f, W.Semibold), if (on) Look.onAccent else Look.ink) }
}
