package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun CalendarPage() {
    var mode by remember { mutableStateOf(CalMode.Week) }
    var anchor by remember { mutableStateOf(LocalDate.now()) }
    var got by remember { mutableStateOf<Result<BoxCalendar.Week>?>(null) }
    var events by remember { mutableStateOf<List<BoxCalendar.Event>>(emptyList()) }
    // calendars the user unticked in the list – the grid hides them
    var hidden by remember { mutableStateOf<Set<String>>(emptySet()) }
    // a bump re-runs the load
    var round by remember { mutableStateOf(0) }
    // what the right-hand detail column is showing
    var panel by remember { mutableStateOf<CalPanel?>(null) }
    var note by remember { mutableStateOf<String?>(null) } // drives the grid's toast

    val scope = rememberCoroutineScope()
    val days = when (mode) {
        CalMode.Day -> listOf(anchor)
        // A week always runs Monday to Sunday around the anchor.
        CalMode.Week -> (0L until 7L).map { anchor.with(DayOfWeek.MONDAY).plusDays(it) }
        CalMode.Month -> (0L until anchor.lengthOfMonth().toLong()).map { anchor.withDayOfMonth(1).plusDays(it) }
    }
    val writable = got?.getOrNull()?.sources.orEmpty().filter { it.canWrite }

    // closes the panel and pulls the week again
    fun reload() {
        panel = null
        round++
    }

    // moves the anchor by n of the current view's unit
    fun step(n: Long) {
        anchor = when (mode) {
            CalMode.Day -> anchor.plusDays(n)
            CalMode.Week -> anchor.plusWeeks(n)
            CalMode.Month -> anchor.plusMonths(n)
        }
    }

    // opens the composer for a one-hour slot at [at], or at the next whole hour (kept within 9–20) of the shown day
    fun startNew(at: LocalDateTime?) {
        // No writable calendar, so no composer.
        if (writable.isEmpty()) return
        // In week and month views, today is used when it is later than the first shown day. At
        // 23:xx, hour 24 is clamped to 20.
        val a = at ?: (if (mode == CalMode.Day) anchor else maxOf(LocalDate.now(), days.first()) as LocalDate)
            .atTime((LocalTime.now().hour + 1).coerceIn(9, 20), 0)
        panel = CalPanel.New(a, a.plusHours(1), false)
    }

    // shows the move at once, keeping the event's length, and rolls back if the server refuses it
    fun move(e: BoxCalendar.Event, to: LocalDateTime) {
        val a = BoxCalendar.instant(e.at) ?: return
        // An event without a readable end counts as one hour long.
        val len = Duration.between(a, BoxCalendar.instant(e.end) ?: a.plusHours(1))
        val start = to.atZone(ZoneId.systemDefault())
        val end = start.plus(len)
        // Snapshot kept so a refused move can be undone.
        val was = events
        events = events.map {
            if (it.key == e.key) {
                BoxCalendar.Event(
                    e.id, e.source, e.title, start.toInstant().toString(), end.toInstant().toString(), e.allDay,
                    e.where, e.notes, e.calendar, e.canChange, e.repeating
                )
            } else {
                it
            }
        }
        note = null
        scope.launch {
            BoxCalendar.post("/calendar/events/move", buildJsonObject {
                put("source", e.source)
                put("id", e.id)
                put("title", e.title)
                put("at", start.toInstant().toString())
                put("end", end.toInstant().toString())
            })
                .onSuccess { round++ }
                .onFailure {
                    events = was
                    note = it.message
                }
        }
    }
}

@Composable
private fun MiniMonth() {
    var shown by remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }
    var busy by remember { mutableStateOf<Map<LocalDate, List<String>>>(emptyMap()) }
    var hovered by remember { mutableStateOf<LocalDate?>(null) }
}

/** Lane index and lane count of each event, keyed by the event's key. */
private fun lanes(events: List<BoxCalendar.Event>): Map<String, Pair<Int, Int>> {
    val out = HashMap<String, Pair<Int, Int>>()
    val group = ArrayList<BoxCalendar.Event>()
    val ends = ArrayList<ZonedDateTime>()

    // every event of a finished overlap group gets the group's lane count
    fun flush() {
        // Every event in the group was put in out when added, so the lookup is never null.
        group.forEach { e -> out[e.key] = out[e.key]!!.first to ends.size }
        group.clear()
        ends.clear()
    }

    // Events whose start does not parse sort first and are then skipped.
    for (e in events.sortedBy { BoxCalendar.instant(it.at)?.toInstant() }) {
        val start = BoxCalendar.instant(e.at) ?: continue
        val end = BoxCalendar.instant(e.end) ?: start.plusHours(1)
        // A group ends once every lane is free at this start; only then do its events learn how
        // many lanes the group used.
        if (ends.isNotEmpty() && ends.all { !it.isAfter(start) }) flush()
        // The first lane whose last event ends at or before this start is reused, so touching
        // events share a lane. For 9–10, 9:30–11 and 10–10:30, the third takes lane 0 and all
        // three get count 2.
        var lane = ends.indexOfFirst { !it.isAfter(start) }
        if (lane < 0) {
            lane = ends.size
            ends.add(end)
        } else {
            ends[lane] = end
        }
        // The count is a placeholder until flush fills it in.
        out[e.key] = lane to 0
        group.add(e)
    }
    flush()
    return out
}

@Composable
private fun TimeGrid() {
    var hoverSlot by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var hoverEvent by remember { mutableStateOf<String?>(null) }
    var drag by remember { mutableStateOf<Triple<String, Float, Float>?>(null) }
}

@Composable
private fun CalendarSidePanel() {
    var title by remember { mutableStateOf("") }
    var source by remember { mutableStateOf("") }
    var start by remember { mutableStateOf(LocalDateTime.now()) }
}
