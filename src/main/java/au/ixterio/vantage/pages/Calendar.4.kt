package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
private fun CalendarSidePanel(
    panel: CalPanel,
    events: List<BoxCalendar.Event>,
    writable: List<BoxCalendar.Source>,
    modifier: Modifier,
    close: () -> Unit,
    done: () -> Unit
) {
    val isNew = panel is CalPanel.New
    val event = (panel as? CalPanel.Open)?.let { open -> events.firstOrNull { it.key == open.key } }
    // An event opened from the list can be edited only if it allows changes and comes from one of
    // these three sources. A new panel, or an open key with no matching event, counts as
    // changeable.
    val changeable = event?.let { it.canChange && setOf("icloud", "googlecalendar", "outlook").contains(it.source) } ?: true
    val zone = ZoneId.systemDefault()
    // These opening values are the baseline that "changed" compares against when deciding whether
    // to offer Save.
    val (a0, b0, all0) = when (panel) {
        is CalPanel.New -> Triple(panel.start, panel.end, panel.allDay)
        is CalPanel.Open -> {
            // A missing or unreadable start falls back to the current time.
            val a = BoxCalendar.instant(event?.at)?.toLocalDateTime() ?: LocalDateTime.now()
            val raw = BoxCalendar.instant(event?.end)?.toLocalDateTime()
            if (event?.allDay == true) {
                // An all-day end is held as the day after; show the last day itself,
                // never earlier than the start.
                val b = (raw?.minusDays(1) ?: a).let { t -> if (t.isBefore(a)) a else t }
                Triple(a, b, true)
            } else {
                // A timed event with no end is shown as lasting one hour.
                val b = raw ?: a.plusHours(1)
                Triple(a, b, false)
            }
        }
    }
    var title            by remember { mutableStateOf("") }
    // This stays empty when there is no writable calendar, and the effect below keeps it that way.
    val sourceState = remember { mutableStateOf(writable.firstOrNull()?.id ?: "") }
    var source by sourceState
    val sourceIds = writable.map { w -> w.id }
    // Keep the chosen calendar one of the writable ones when that list changes.
    LaunchedEffect(sourceIds) {
        if (source.isEmpty() || !writable.any { w -> w.id == source }) {
            source = writable.firstOrNull()?.id ?: ""
        }
    }
    var start            by remember { mutableStateOf(a0) }
    var end              by remember { mutableStateOf(b0) }
    var allDay           by remember { mutableStateOf(all0) }
    var place            by remember { mutableStateOf("") }
    var notes            by remember { mutableStateOf("") }
    // The open picker starts from the VANTAGE_CALENDAR_PICK environment variable and is null when
    // that is unset. The rows below compare it with "start" and "end".
    val openedState = remember { mutableStateOf(System.getenv("VANTAGE_CALENDAR_PICK") ) }
    var opened by openedState
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Turning all day off never leaves a zero or negative span. For example, 9:00 to 9:00 becomes
    // 9:00 to 10:00. Turning it on leaves both times as they are.
    fun setAllDay(on: Boolean) {
        allDay = on
        if (!on && !end.isAfter(start)) end = start.plusHours(1)
    }

    // The end is pulled forward so it is never before the start. For example, moving the start to
    // 15:00 with the end at 14:00 sets the end to 15:00.
    fun setStart(t: LocalDateTime) {
        start = t
        if (end.isBefore(t)) end = t
    }

    // This is only ever true for an existing event, and only the time fields count. Title, place
    // and notes are editable just for new events.
    val changed = event != null && (
        allDay != all0 ||
            start != a0 ||
            end != b0
    )

    Column(
        modifier = modifier.background(Look.sheet)
            .verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(if (isNew) "New event" else "Event",
                style = Look.inter(12.5f, W.Semibold), color = Look.ink3, modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier.size(24.dp).press { close() },
                contentAlignment = Alignment.Center,
            ) { SF("xmark", 10f, Look.ink3) }
        }

        if (isNew) {
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder is drawn under the empty field, in the same style, so it reads
                // as a hint.
                if (title.isEmpty())
                    T("New event", style = Look.inter(20f, W.Bold), color = Look.ink3)
                BasicTextField(
                    value = title, onValueChange = { title = it },
                    textStyle = Look.inter(20f, W.Bold, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            // A choice is offered only when there are at least two writable calendars. One is
            // shown as a plain label, and none shows nothing.
            if (writable.size > 1) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (w in writable) {
                        Row(
                            modifier = Modifier.press { source = w.id },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Box(
                                modifier = Modifier.size(14.dp)
                                    .border(1.5.dp, BoxCalendar.colour(w.id), CircleShape)
                                    .padding(3.dp),
                            ) {
                                if (w.id == source) Box(
                                    modifier = Modifier.fillMaxSize()
                                        .background(BoxCalendar.colour(w.id), CircleShape),
                                )
                            }
                            T(
                                w.name + (w.account?.let { a -> " · $a" } ?: ""),
                                style = Look.inter(12.5f, if (w.id == source) W.Semibold else W.Medium),
                                color = Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                        }
                    }
                }
            } else writable.firstOrNull()?.let { w ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Box(modifier = Modifier.size(8.dp).background(BoxCalendar.colour(w.id), CircleShape))
                    T(w.name, style = Look.inter(size = 12.5f, weight = W.Medium), color = Look.ink2)
                }
            }
        } else event?.let { event ->
            T(event.title, style = Look.inter(20f, W.Bold), color = Look.ink)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Box(
                    modifier = Modifier.size(8.dp)
                        .background(BoxCalendar.colour(event.source), CircleShape),
                )
                T(
                    BoxCalendar.name(event.source) + (event.calendar?.let { c -> " · $c" } ?: ""),
                    style = Look.inter(size = 12.5f, weight = W.Medium), color = Look.ink2,
                )
            }
        }

        BHairline()

        // A changeable panel gets the editable toggle and time rows. Otherwise the times are shown
        // as fixed text.
        if (changeable) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T("All day", style = Look.inter(13f), color = Look.ink, modifier = Modifier.weight(1f))
                    Box(
                        modifier = Modifier.size(width = 34.dp, height = 20.dp)
                            .background(if (allDay) Look.accent else Look.rule2, RoundedCornerShape(10.dp))
                            .press { setAllDay(!allDay) }
                            .padding(2.dp),
                        contentAlignment = if (allDay) Alignment.CenterEnd else Alignment.CenterStart,
                    ) {
                        Box(modifier = Modifier.size(16.dp).background(Color.White, CircleShape))
                    }
                }
                WhenRow("Starts", start, allDay, opened, "start", null, { opened = it }) { setStart(it) }
                // For timed events the end row gets the start as its lower bound. All-day ends are
                // passed no bound.
                WhenRow("Ends", end, allDay, opened, "end",
                          if (allDay) null else start, { opened = it }) { end = it }
            }
        } else event?.let { event ->
            val a = BoxCalendar.instant(event.at)
            val bEnd = BoxCalendar.instant(event.end)
            // An all-day event reads as its date plus ", all day", or as empty text without a
            // start. A timed one joins date, start and "to" end, leaving out any missing part.
            val s = if (event.allDay) {
                a?.let { BoxCalendar.dayTitle(it.toLocalDate()) + ", all day" } ?: ""
            } else {
                listOfNotNull(
                    a?.let { BoxCalendar.dayTitle(it.toLocalDate()) },
                    a?.let(BoxCalendar::time),
                    bEnd?.let { "to " + BoxCalendar.time(it) },
                ).joinToString(" ")
            }
            T(s, style = Look.inter(13.5f), color = Look.ink)
        }

        if (isNew) {
            Box(contentAlignment = Alignment.TopStart) {
                if (place.isEmpty())
                    T("Add location", style = Look.inter(13.5f), color = Look.ink3)
                BasicTextField(
                    value = place, onValueChange = { place = it },
                    textStyle = Look.inter(13.5f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            Box(contentAlignment = Alignment.TopStart) {
                if (notes.isEmpty())
                    T("Add notes", style = Look.inter(13.5f), color = Look.ink3)
                BasicTextField(
                    value = notes, onValueChange = { notes = it },
                    textStyle = Look.inter(13.5f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else event?.let { event ->
            event.where?.let { T(it, style = Look.inter(13.5f), color = Look.ink) }
            event.notes?.let { T(it, style = Look.inter(13f), color = Look.ink2) }
            // The note about repeating events wins over the read-only note, even for events that
            // are otherwise changeable.
            if (event.repeating) T("Repeats. Change it in ${BoxCalendar.name(event.source)} so every time stays right.",
                style = Look.inter(12.5f), color = Look.ink3)
            else if (!changeable) T("From ${BoxCalendar.name(event.source)}. Change it there.",
                style = Look.inter(12.5f), color = Look.ink3)
        }

        if (problem != null) T(problem!!, style = Look.inter(size = 12.5f, weight = W.Medium), color = Look.bad)

        // While cancelling is being confirmed, this replaces the add and save buttons.
        if (confirm && event != null) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            T("Cancel \"${event.title}\"? It's taken off ${BoxCalendar.name(event.source)}. A copy is kept on your box.",
                style = Look.inter(13f), color = Look.ink2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PillButton("Keep it") { confirm = false }
                PillButton(if (working) "Cancelling…" else "Cancel event", "xmark", true) {
                    // The working flag ignores further presses while a request runs. It is cleared
                    // before done() or the error is shown.
                    if (!working) {
                        working = true
                        problem = null
                        scope.launch {
                            val error = BoxCalendar.cancel(event)
                            working = false
                            if (error == null) done() else problem = error
                        }
                    }
                }
            }
        } else if (isNew) PillButton(if (working) "Adding…" else "Add event", "checkmark", true) {
            if (!working) {
                working = true
                problem = null
                scope.launch {
                    val error = BoxCalendar.add(
                        source, title, start.atZone(zone), end.atZone(zone), allDay, place, notes,
                    )
                    working = false
                    if (error == null) done() else problem = error
                }
            }
        } else if (changeable && event != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Save appears only once a time or the all-day setting differs from what the panel
            // opened with.
            if (changed) PillButton(if (working) "Saving…" else "Save", "checkmark", true) {
                if (!working) {
                    working = true
                    problem = null
                    scope.launch {
                        val error = BoxCalendar.change(event, start.atZone(zone), end.atZone(zone), allDay)
                        working = false
                        if (error == null) done() else problem = error
                    }
                }
            }
            // This only asks for confirmation. The cancel request itself is sent from the confirm
            // row.
            PillButton("Cancel event", sf = "xmark") { confirm = true }
        }
    }
}
