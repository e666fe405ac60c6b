/*
 * Draws the calendar screens and their editing and connection flows: a small month picker, an hour
 * grid for one or more days, a six-week month grid, a side panel that adds, shows, changes or
 * cancels one event, and a page that connects calendar sources. Events arrive as lists of
 * BoxCalendar.Event from the caller, and each view filters and lays them out by parsing their `at`
 * and `end` values with BoxCalendar.instant. State is shared as remembered MutableState values
 * passed between composables and small helpers, so a helper's write shows up in whichever
 * composable reads that state. Writes run in coroutines from a remembered scope. A `working` value
 * blocks a second send while one runs, and a `problem` value holds the failure message. On the
 * connect page, bumping `round` makes the page reload its sources, and `lanes` with `lanesFlush`
 * assign side-by-side columns to overlapping timed events.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.ui.s
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZonedDateTime
import kotlin.math.roundToInt
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.ui.BHairline
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.SolidColor
import au.ixterio.vantage.ui.PillButton
import java.time.ZoneId
import kotlinx.coroutines.launch
import java.time.temporal.ChronoUnit
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalClipboardManager
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import java.util.HashMap
import java.util.ArrayList
import au.ixterio.vantage.ui.BCard
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import java.net.URI
import java.awt.Desktop
import kotlinx.serialization.json.buildJsonObject
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.zIndex
import java.time.LocalTime
import androidx.compose.foundation.layout.ColumnScope
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.str
import kotlinx.coroutines.delay

// ── Micro-calendar — a single-month grid of six weeks.
// Prev/next steps month by month; outside month mode the week holding a
// highlighted date is shaded.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun MiniMonth(
    anchor: LocalDate, highlight: Set<LocalDate>, mode: CalMode,
    hidden: Set<String>, round: Int, pick: (LocalDate) -> Unit,
) {
    // Holds the first day of the month on screen. It is remembered without a key, so after the
    // first composition only the effect below or the chevrons change it. An anchor on the 15th of
    // a month gives the 1st of that month.
    val shown = remember { mutableStateOf(anchor.withDayOfMonth(1)) }
    // Follow the anchor when it moves into another month.
    LaunchedEffect(anchor) {
        // Runs only when the anchor changes. Both year and month are compared, so the same month
        // in another year still counts as a move. If the user has paged away, any new anchor
        // differs from `shown` and pulls the grid back to the anchor's month.
        if (anchor.year != shown.value.year || anchor.month != shown.value.month)
            shown.value = anchor.withDayOfMonth(1)
    }
    // The grid begins on the date BoxCalendar.monday returns for the shown month's first day, so
    // leading cells can belong to the previous month.
    val start = BoxCalendar.monday(shown.value)
    // Forty-two cells make six rows of seven. That is enough for any month, because a 31-day month
    // starting on the last weekday of a row spans exactly six rows.
    val cells = (0 until 42).map { start.plusDays(it.toLong()) }
    // date → the sources busy on it.
    // Re-reads when the shown month or the round changes.
    val busy = remember { mutableStateOf<Map<LocalDate, List<String>>>(emptyMap()) }
    // Keyed on the shown month and the round, so paging months or bumping the round refetches.
    // `cells` is computed in the same composition as `shown`, so the range always matches the
    // month on screen.
    LaunchedEffect(shown.value, round) {
        // The span ends the day after the last cell, which covers all 42 days if the end is
        // exclusive. Only success is handled, so a failed fetch keeps the dots from the previous
        // month.
        BoxCalendar.span(cells.first(), cells.last().plusDays(1)).onSuccess { week ->
            val byDay = HashMap<LocalDate, MutableList<String>>()
            for (e in week.events) {
                // An event whose start does not parse is skipped entirely and adds no dot.
                val from = BoxCalendar.instant(e.at)?.toLocalDate() ?: continue
                // An all-day event marks each date from its start up to but not including its end
                // date, and falls back to one day when the end is missing. A timed event marks
                // only its start date, even if it runs past midnight. For example, an all-day
                // event from the 3rd with end the 5th marks the 3rd and the 4th.
                val to = if (e.allDay)
                    BoxCalendar.instant(e.end)?.toLocalDate() ?: from.plusDays(1)
                else from.plusDays(1)
                var d = from
                while (d.isBefore(to)) {
                    val sources = byDay.getOrPut(d) { mutableListOf() }
                    // A source is listed at most once per date, however many of its events fall on
                    // that date.
                    if (e.source !in sources) sources.add(e.source)
                    d = d.plusDays(1)
                }
            }
            // Every day's list goes through `ordered` and then the whole map is published in one
            // assignment, so the grid never sees a half-built map.
            busy.value = byDay.mapValues { ordered(it.value) }
        }
    }
    // The day cell under the pointer, if any.
    val hovered = remember { mutableStateOf<LocalDate?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(
                shown.value.format(DateTimeFormatter.ofPattern("MMMM yyyy",
                    Locale("en", "AU"))),
                Look.inter(13.5f, W.Bold), color = Look.ink, modifier = Modifier.weight(1f))
            // Paging the month changes `shown`, which also re-keys the fetch effect above, so the
            // dots reload for the new month.
            Box(Modifier.press { shown.value = shown.value.minusMonths(1) }.padding(4.dp)) {
                SF("chevron.left", 10f, Look.ink2)
            }
            Box(Modifier.press { shown.value = shown.value.plusMonths(1) }.padding(4.dp)) {
                SF("chevron.right", 10f, Look.ink2)
            }
        }
        Row {
            // These weekday initials assume a Monday-first row, which matches the Monday start of
            // `cells`.
            listOf("M", "T", "W", "T", "F", "S", "S").forEach { h ->
                T(h, Look.inter(10.5f, W.Semibold), color = Look.ink3,
                    modifier = Modifier.weight(1f), align = TextAlign.Center)
            }
        }
        // Rows are shaded only outside month mode. A row is shaded when any of its seven dates is
        // in `highlight`, so a highlight set that spans two weeks shades both rows.
        cells.chunked(7).forEach { week ->
            val selectedWeek = mode != CalMode.Month && week.any { it in highlight }
            Row(Modifier.background(if (selectedWeek) Look.rule else Color.Transparent)) {
                week.forEach { d ->
                    val inMonth = d.month == shown.value.month
                    // Today is read from the clock on each composition and is not refreshed by a
                    // timer, so the ring moves only when the grid recomposes after midnight.
                    val isToday = d == LocalDate.now()
                    // Busy sources that aren't hidden, at most three.
                    val dots = busy.value[d].orEmpty().filter { it !in hidden }.take(3)
                    Column(
                        Modifier.weight(1f)
                            .press { pick(d) }
                            .onPointerEvent(PointerEventType.Enter) {
                                // Hover tracks the cell under the pointer so that the cell can
                                // draw the light circle behind its number.
                                hovered.value = d
                            }
                            .onPointerEvent(PointerEventType.Exit) {
                                // Exit clears only when this cell is still the hovered one. When
                                // the pointer crosses into a neighbour, the neighbour's Enter may
                                // already have replaced the value, and this check keeps that newer
                                // value.
                                if (hovered.value == d) {
                                    hovered.value = null
                                }
                            }
                            .padding(vertical = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Box(
                            Modifier.size(24.dp)
                                .background(
                                    when { isToday -> Look.accent; hovered.value == d -> Look.rule2; else -> Color.Transparent },
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            T(d.dayOfMonth.toString(),
                                Look.inter(11.5f, if (isToday) W.Bold else W.Medium),
                                color = if (isToday) Look.onAccent
                                        else if (inMonth) Look.ink else Look.ink3.copy(alpha = 0.6f))
                        }
                        // One dot per busy source, in that source's colour;
                        // faded for days outside the shown month.
                        Row(
                            Modifier.height(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // At most three dots are drawn, in the order `ordered` produced, after
                            // hidden sources are removed.
                            dots.forEach { src ->
                                Box(
                                    Modifier.size(4.dp)
                                        .background(BoxCalendar.colour(src).copy(alpha = if (inMonth) 1f else 0.45f), CircleShape)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// An event spans whole days [start, end); does it touch this date?
private fun covers(e: BoxCalendar.Event, d: LocalDate): Boolean {
    // An event without a parsable start covers no date at all.
    val a = BoxCalendar.instant(e.at)?.toLocalDate() ?: return false
    // A missing or unparsable end makes the event cover only its start date.
    val b = BoxCalendar.instant(e.end)?.toLocalDate() ?: a.plusDays(1)
    // The range is half-open. An event from Monday with end Wednesday covers Monday and Tuesday
    // but not Wednesday.
    return !d.isBefore(a) && d.isBefore(b)
}

// Lay timed events into overlap lanes.
// Returns event-key -> (lane, laneCount within its overlap group).
private fun lanes(list: List<BoxCalendar.Event>): Map<String, Pair<Int, Int>> {
    // Maps each laid-out event key to (lane, lane count). Events whose start does not parse are
    // never added, so callers need a fallback for them.
    val out = HashMap<String, Pair<Int, Int>>()
    // The latest end seen in the current overlap group. Null means no group is open.
    var groupEnd: ZonedDateTime? = null
    // One entry per lane, holding the end time of the last event placed in that lane.
    val ends = ArrayList<ZonedDateTime>()
    val group = ArrayList<BoxCalendar.Event>()
    // Events are placed in order of their raw `at` values. Starting each event after those before
    // it lets a lane be reused once its last event has ended.
    for (e in list.sortedBy { it.at }) {
        val s = BoxCalendar.instant(e.at) ?: continue
        // A missing end counts as one hour after the start, the same as in the grid drawing.
        var end = BoxCalendar.instant(e.end) ?: s.plusHours(1)
        if (groupEnd == null || !s.isBefore(groupEnd)) { // new overlap group
            // Before the group restarts, the finished group is flushed, which writes its final
            // lane count and empties `group` and `ends` so lanes start again at 0.
            lanesFlush(group, ends, out); groupEnd = null
        }
        // A lane is free when its last event ends at or before this start. Back-to-back events
        // therefore share a lane.
        var lane = ends.indexOfFirst { !it.isAfter(s) } // first lane that's free
        if (lane < 0) lane = ends.size
        // A new lane is appended when none is free. Otherwise the reused lane's end is replaced.
        if (lane == ends.size) ends.add(end) else ends[lane] = end
        // The group end only grows. For example, with A 9–10, B 9:30–11 and C 10–10:30, A takes
        // lane 0, B takes lane 1 and the group ends at 11, C reuses lane 0, and all three end up
        // with 2 lanes.
        group.add(e); if (groupEnd == null || end.isAfter(groupEnd)) groupEnd = end
        // The count of 1 is provisional. lanesFlush overwrites it with the group's real lane
        // count, and it relies on this entry already being present.
        out[e.key] = lane to 1
    }
    // The last group is never followed by a new one inside the loop, so it is flushed here.
    lanesFlush(group, ends, out)
    return out
}

// Hour grid for one or more days: the day header, all-day events, hour rows and the day's events,
// which can be tapped, added to and dragged to another time.
@Composable
internal fun TimeGrid(
    days: List<LocalDate>, events: List<BoxCalendar.Event>, selected: String?,
    canAdd: Boolean,
    open: (BoxCalendar.Event) -> Unit,
    add: ((LocalDateTime) -> Unit)?,
    addAllDay: ((LocalDate) -> Unit)?,
    move: ((BoxCalendar.Event, LocalDateTime) -> Unit)?,
) {
    // Each hour is 60 dp tall, so one dp of height stands for one minute. The gutter is the width
    // in dp of the hour-label column.
    val hour = 60f
    val gutter = 58f
    val today = LocalDate.now()
    // Pointer positions arrive in pixels, and this factor turns them into dp for the slot and drag
    // arithmetic.
    val density = LocalDensity.current.density
    val scroll = rememberScrollState()
    // Starts scrolled to about 07:00.
    LaunchedEffect(days.first()) { scroll.scrollTo((7 * hour * density).toInt()) }
    // The hovered slot as (day column index, minutes from midnight), or null when the pointer is
    // outside every column.
    val hoverSlot = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // The key of the event card under the pointer. While it is set, the empty-slot preview is
    // hidden.
    val hoverEvent = remember { mutableStateOf<String?>(null) }
    // While a card is dragged, holds (event key, x offset in dp, y offset in dp). Otherwise it is
    // null.
    val drag = remember { mutableStateOf<Triple<String, Float, Float>?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The nullable callbacks are wrapped in lambdas that do nothing when the callback is null.
        // `move` also turns the zoned time back into a local date-time before passing it on.
        timeGridContent(
            gutter, days, events, scroll, today, canAdd, { addAllDay?.invoke(it) }, selected, open, hour, density,
            { add?.invoke(it) }, hoverSlot, drag, hoverEvent, { e, to -> move?.invoke(e, to.toLocalDateTime()) },
        )
    }
}

/**
 * The 6-week month grid. The row height is the available height split six ways, so every
 * week fills the space. Each cell lists as many events as fit; the rest fold into "N more".
 */
@Composable
internal fun MonthGrid(
    days: List<LocalDate>,
    anchor: LocalDate,
    events: List<BoxCalendar.Event>,
    selected: String?,
    open: (BoxCalendar.Event) -> Unit,
    pickDay: (LocalDate) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier) {
            // Header labels start on Monday, matching the seven-day chunks of `days`.
            for (h in listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")) {
                T(
                    h, Look.inter(12f, W.Medium), Look.ink3,
                    Modifier.weight(1f).padding(top = 8.dp, end = 10.dp, bottom = 8.dp),
                    textAlign = TextAlign.End,
                )
            }
        }
        BHairline()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Each of the six week rows gets a sixth of the height the grid actually has, as a
            // plain dp number for the arithmetic below.
            val weekH = maxHeight.value / 6
            Column(Modifier) {
                for (week in days.chunked(7)) {
                    Row(Modifier.height(weekH.dp)) {
                        for (d in week) {
                            // A day is dimmed when its month differs from the anchor's month. Only
                            // the month is compared, not the year.
                            val inMonth = d.month == anchor.month
                            // Compared against the clock on each composition, the same as in
                            // MiniMonth.
                            val today = d == LocalDate.now()
                            // all-day events show on every day they span; timed events are
                            // filed by the day they start. spans first, then times.
                            val mine = events
                                .filter { if (it.allDay) covers(it, d) else BoxCalendar.instant(it.at)?.toLocalDate() == d }
                                .sortedWith(compareBy({ if (it.allDay) 0 else 1 }, { it.at }))
                            // stack what fits on its own lines, and fold the rest into the
                            // "N more" line.
                            val maxRows = maxOf(0, ((weekH - 30) / 18).toInt())
                            // When the events don't fit, one line is given up to the "N more"
                            // text. With 7 events and 5 lines, 4 are listed and the text says 7 −
                            // 5 + 1 = 3 more, so the counts add up to 7.
                            val shown = if (mine.size > maxRows) maxOf(0, maxRows - 1) else maxRows
                            Column(
                                Modifier.weight(1f).fillMaxHeight()
                                    .background(if (inMonth) Color.Transparent else Look.rule.copy(alpha = 0.35f))
                                    // a tap on the day picks that day
                                    .pointerInput(d) { detectTapGestures { pickDay(d) } }
                                    .padding(5.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Row(Modifier) {
                                    Spacer(Modifier.weight(1f))
                                    Box(
                                        Modifier.size(24.dp)
                                            .background(if (today) Look.accent else Color.Transparent, CircleShape),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        T(
                                            "${d.dayOfMonth}", Look.inter(12.5f, if (today) W.Bold else W.Medium),
                                            if (today) Look.onAccent else if (inMonth) Look.ink else Look.ink3.copy(alpha = 0.6f),
                                        )
                                    }
                                }
                                // All-day events sort ahead of timed ones, so they take the first
                                // lines and timed events are the first to fold into the overflow.
                                for (e in mine.take(shown)) {
                                    // all-day events read as a slim colour bar: the source
                                    // colour filling the chip, white text, no dot. timed events keep the
                                    // dot + title.
                                    if (e.allDay) Box(
                                        Modifier.fillMaxWidth().heightIn(min = 16.dp)
                                            .background(BoxCalendar.colour(e.source), RoundedCornerShape(3.dp))
                                            .press { open(e) }
                                            .padding(horizontal = 5.dp),
                                        contentAlignment = Alignment.CenterStart,
                                    ) {
                                        T(
                                            e.title, Look.inter(11f, W.Semibold), Color.White,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                                        )
                                    } else Row(
                                        Modifier.fillMaxWidth().press { open(e) },
                                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Box(Modifier.size(6.dp).background(BoxCalendar.colour(e.source), CircleShape))
                                        T(
                                            e.title, Look.inter(11f, if (selected == e.key) W.Bold else W.Medium),
                                            Look.ink,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                                        )
                                    }
                                }
                                // tapping the overflow line picks the day
                                if (mine.size > maxRows && maxRows > 0)
                                    T(
                                        "${mine.size - maxRows + 1} more", Look.inter(10.5f, W.Semibold), Look.ink3,
                                        Modifier.press { pickDay(d) },
                                    )
                            }
                            // a rule between the columns
                            Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule))
                        }
                    }
                    BHairline()
                }
            }
        }
    }
}

/**
 * Side panel for one event. CalPanel.New starts an editor with title, calendar, times, location
 * and notes, and CalPanel.Open looks up the event by key in `events` to show it, and to let its
 * times be changed or the event be cancelled when its source allows. Each action calls BoxCalendar
 * in a coroutine, calls `done` on success and shows the returned message on failure. `close` only
 * dismisses the panel.
 */
@Composable
internal fun CalendarSidePanel(
    panel: CalPanel,
    events: List<BoxCalendar.Event>,
    writable: List<BoxCalendar.Source>,
    modifier: Modifier,
    close: () -> Unit,
    done: () -> Unit
) {
    val isNew = panel is CalPanel.New
    // Null when the panel is new or when the opened key is no longer in `events`. In that case the
    // open panel shows only its header, the time controls and no action buttons.
    val event = (panel as? CalPanel.Open)?.let { open -> events.firstOrNull { it.key == open.key } }
    // A new event counts as changeable, which turns on the time controls. An existing event must
    // allow changes and come from one of the three listed sources.
    val changeable = event?.let { it.canChange && setOf("icloud", "googlecalendar", "outlook").contains(it.source) } ?: true
    val zone = ZoneId.systemDefault()
    // These seed values are also the baseline that `changed` compares against, so an existing
    // event's Save button appears only after an edit.
    val (a0, b0, all0) = when (panel) {
        is CalPanel.New -> Triple(panel.start, panel.end, panel.allDay)
        is CalPanel.Open -> {
            // A missing start falls back to the current time, so the controls always have a value
            // to show.
            val a = BoxCalendar.instant(event?.at)?.toLocalDateTime() ?: LocalDateTime.now()
            val raw = BoxCalendar.instant(event?.end)?.toLocalDateTime()
            if (event?.allDay == true) {
                // An all-day end is held as the day after; show the last day itself,
                // never earlier than the start.
                val b = (raw?.minusDays(1) ?: a).let { t -> if (t.isBefore(a)) a else t }
                Triple(a, b, true)
            } else {
                // A missing timed end defaults to one hour after the start.
                val b = raw ?: a.plusHours(1)
                Triple(a, b, false)
            }
        }
    }
    // These states are remembered without keys. If the same panel instance switches to another
    // event, they keep their first values instead of taking the new seeds.
    var title            by remember { mutableStateOf("") }
    // Defaults to the first writable calendar, or an empty id when there is none.
    val sourceState = remember { mutableStateOf(writable.firstOrNull()?.id ?: "") }
    var source by sourceState
    val sourceIds = writable.map { w -> w.id }
    // Keep the chosen calendar one of the writable ones when that list changes.
    LaunchedEffect(sourceIds) {
        // Runs whenever the list of writable ids changes, and resets the choice when it is empty
        // or no longer in the list. With no writable calendars the choice stays empty.
        if (source.isEmpty() || !writable.any { w -> w.id == source }) {
            source = writable.firstOrNull()?.id ?: ""
        }
    }
    var start            by remember { mutableStateOf(a0) }
    var end              by remember { mutableStateOf(b0) }
    var allDay           by remember { mutableStateOf(all0) }
    var place            by remember { mutableStateOf("") }
    var notes            by remember { mutableStateOf("") }
    // Starts from the VANTAGE_CALENDAR_PICK environment variable, or null when it is unset.
    // WhenRow compares this value with ids such as "start-day" to decide which picker is open.
    val openedState = remember { mutableStateOf(System.getenv("VANTAGE_CALENDAR_PICK") ) }
    var opened by openedState
    // Set while an add, save or cancel call runs. The buttons check it so that a second tap does
    // not start another call.
    var working by remember { mutableStateOf(false) }
    // The message from the last failed call, shown above the buttons. It is cleared when a new
    // call starts.
    var problem by remember { mutableStateOf<String?>(null) }
    // True while the cancel confirmation is showing in place of the normal buttons.
    var confirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun setAllDay(on: Boolean) {
        allDay = on
        // Leaving all-day mode needs a real time span. If the end is not after the start, the end
        // becomes one hour after the start, so a start and end both at 00:00 become 00:00–01:00.
        if (!on && !end.isAfter(start)) end = start.plusHours(1)
    }

    fun setStart(t: LocalDateTime) {
        start = t
        // The end is pushed forward only when it would fall before the new start, so the span
        // shrinks instead of being kept.
        if (end.isBefore(t)) end = t
    }

    // Only the times and the all-day flag are compared, because those are the only fields an
    // existing event can edit here. A new event is never `changed`, which keeps Save hidden for
    // it.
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
                if (title.isEmpty())
                    T("New event", style = Look.inter(20f, W.Bold), color = Look.ink3)
                BasicTextField(
                    value = title, onValueChange = { title = it },
                    textStyle = Look.inter(20f, W.Bold, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
            // With several writable calendars the user picks one from a list. With one, it is
            // shown as a plain label. With none, nothing is drawn and `source` stays empty.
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
                                // Only the chosen calendar's ring is filled.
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

        // Editable events get the all-day switch and the two time rows. Otherwise the read-only
        // summary below is shown, and only when the event was found.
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
                // The start row passes no `from`, so its time list runs from midnight with no
                // durations.
                WhenRow("Starts", start, allDay, opened, "start", null, { opened = it }) { setStart(it) }
                // For timed events the end row passes the start as `from`, so its time list begins
                // after the start on the same day and shows durations. Any end chosen before the
                // start is clamped to the start.
                WhenRow("Ends", end, allDay, opened, "end",
                          if (allDay) null else start, { opened = it }) { end = if (it.isBefore(start)) start else it }
            }
        } else event?.let { event ->
            val a = BoxCalendar.instant(event.at)
            val bEnd = BoxCalendar.instant(event.end)
            // An all-day event reads as its day and "all day". A timed event joins the day, start
            // time and "to" end time, and any part that fails to parse is dropped.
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
            // The repeating notice wins over the read-only notice when both apply.
            if (event.repeating) T("Repeats. Change it in ${BoxCalendar.name(event.source)} so every time stays right.",
                style = Look.inter(12.5f), color = Look.ink3)
            else if (!changeable) T("From ${BoxCalendar.name(event.source)}. Change it there.",
                style = Look.inter(12.5f), color = Look.ink3)
        }

        // The `!!` holds because the null check is on the same line and nothing between them
        // changes `problem`.
        if (problem != null) T(problem!!, style = Look.inter(size = 12.5f, weight = W.Medium), color = Look.bad)

        // The confirmation replaces all other buttons while `confirm` is set and an event is
        // present.
        if (confirm && event != null) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            T("Cancel \"${event.title}\"? It's taken off ${BoxCalendar.name(event.source)}. A copy is kept on your box.",
                style = Look.inter(13f), color = Look.ink2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PillButton("Keep it") { confirm = false }
                PillButton(if (working) "Cancelling…" else "Cancel event", "xmark", true) {
                    // Taps while a call is running are ignored.
                    if (!working) {
                        working = true
                        problem = null
                        scope.launch {
                            // A null result means success and ends the panel through `done`. Any
                            // other value is the message to show.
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
            // Save appears only after the times or the all-day flag differ from the values the
            // panel opened with.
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
            // This button only asks for confirmation. The actual cancel call is in the
            // confirmation block above.
            PillButton("Cancel event", sf = "xmark") { confirm = true }
        }
    }
}

// One labelled row with its date and time chips and the pickers that open beneath them.
@Composable
private fun WhenRow(
    label: String,
    at: LocalDateTime,
    allDay: Boolean,
    opened: String?,
    which: String,
    from: LocalDateTime?,
    open: (String?) -> Unit,
    set: (LocalDateTime) -> Unit,
) {
    // Dates use the Australian English locale for day and month names.
    val loc = Locale("en", "AU")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T(label, Look.inter(13f), Look.ink2, modifier = Modifier.width(46.dp))
            // The year is only shown for dates outside the current year
            val dayTxt = at.format(DateTimeFormatter.ofPattern(if (at.year == LocalDate.now().year) "EEE d MMM" else "EEE d MMM yyyy", loc))
            // Chip ids join the row's `which` with "-day" or "-time". Both rows share the one
            // `opened` value, so at most one picker is open across the panel.
            whenRowChip(opened, open, dayTxt, "$which-day")
            // All-day rows have no time chip, so only the date can be picked.
            if (!allDay) whenRowChip(opened, open, BoxCalendar.time(at.toLocalTime()), "$which-time")
        }
        // A picked day keeps the current time of day, and the picker closes after the pick.
        if (opened == "$which-day") DayPick(at.toLocalDate()) { d -> set(d.atTime(at.toLocalTime())); open(null) }
        if (opened == "$which-time") TimePick(at, from, { t -> set(t); open(null) })
    }
}

// Day picker: a month header with previous and next controls, a row of weekday labels,
// and a grid of day cells.
@Composable private fun DayPick(day: LocalDate, pick: (LocalDate) -> Unit) {
    // Remembered without a key, so it opens on the month of the first `day` passed in and then
    // moves only with the chevrons.
    val shown = remember { mutableStateOf(day.withDayOfMonth(1)) }
    val start = BoxCalendar.monday(shown.value)
    Column(Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(shown.value.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("en", "AU"))), Look.inter(12.5f, W.Bold), Look.ink, Modifier.weight(1f))
            Box(Modifier.press { shown.value = shown.value.minusMonths(1) }.padding(4.dp)) { SF("chevron.left", 10f, Look.ink2) }
            Box(Modifier.press { shown.value = shown.value.plusMonths(1) }.padding(4.dp)) { SF("chevron.right", 10f, Look.ink2) }
        }
        Row {
            for (h in listOf("M", "T", "W", "T", "F", "S", "S"))
                T(h, Look.inter(10f, W.Semibold), Look.ink3, Modifier.weight(1f), align = TextAlign.Center)
        }
        // Six weeks of days, starting from the Monday of the shown month's first week.
        (0L..41L).map { start.plusDays(it) }.chunked(7).forEach { week ->
            Row {
                for (d in week) {
                    // The selected day is compared with the row's current value, so the accent
                    // moves as soon as the parent writes the picked day back.
                    val picked = d == day
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(26.dp).background(if (picked) Look.accent else Color.Transparent, CircleShape)
                            .press { pick(d) },
                            contentAlignment = Alignment.Center) {
                            T(d.dayOfMonth.toString(), Look.inter(11.5f, if (picked || d == LocalDate.now()) W.Bold else W.Medium),
                                when {
                                    picked -> Look.onAccent
                                    // Today, when it is not the picked day, is drawn bold in
                                    // Look.bad.
                                    d == LocalDate.now() -> Look.bad
                                    d.month == shown.value.month -> Look.ink
                                    else -> Look.ink3.copy(alpha = 0.6f)
                                })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scrolling list of quarter-hour times for one date. Picking a slot calls `pick` with that date
 * and time. When `from` is given, slots on its date start after it and each slot shows its
 * duration from `from`.
 */
@Composable
private fun TimePick(
    at: LocalDateTime,
    from: LocalDateTime?,
    pick: (LocalDateTime) -> Unit,
) {
    // 15-minute slots; on the day of `from` they begin after it
    val now = at.hour * 60 + at.minute
    // On the same date as `from`, the first slot is the next quarter-hour strictly after it. From
    // 9:10 that is 550 → 540 + 15 = 555 (9:15), and from 9:00 it is also 9:15, so a zero-length
    // slot is never offered. On any other date the list starts at midnight.
    val first = from
        ?.takeIf { it.toLocalDate() == at.toLocalDate() }
        ?.let { it.hour * 60 + it.minute }
        ?.let { (it / 15) * 15 + 15 }
        ?: 0
    // Slots stop at 23:45. When `first` reaches 1440, the list is empty.
    val slots = (first until 1440 step 15).toList()

    // scroll once so the selected slot sits a few rows below the top
    val scroll = rememberScrollState()
    val density = LocalDensity.current.density
    LaunchedEffect(Unit) {
        // Finds the first slot at or after the current time. When every slot is earlier, -1 is
        // coerced to the top.
        val i = slots.indexOfFirst { it >= now }.coerceAtLeast(0)
        // Rows are 28 dp, and subtracting 84 dp leaves three rows above the selected one. Slot 36
        // scrolls to 36 × 28 − 84 = 924 dp, times density for pixels.
        scroll.scrollTo(((i * 28 - 84) * density).toInt().coerceAtLeast(0))
    }

    Column(
        Modifier
            .fillMaxWidth()
            .height(196.dp)
            .background(Look.paper, RoundedCornerShape(10.dp))
            .verticalScroll(scroll)
            .padding(4.dp),
    ) {
        slots.forEach { m ->
            val t = at.toLocalDate().atStartOfDay().plusMinutes(m.toLong())
            // Only an exact match with a slot is highlighted. A time such as 9:10 shows no
            // highlighted row.
            val here = m == now
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .background(if (here) Look.accent else Color.Transparent, RoundedCornerShape(6.dp))
                    .press { pick(t) }
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T(
                    BoxCalendar.time(t.toLocalTime()),
                    Look.inter(13f, if (here) W.Bold else W.Medium),
                    if (here) Look.onAccent else Look.ink,
                )
                if (from != null) {
                    // The duration is counted from `from` to the slot. 45 minutes reads "45 min",
                    // 120 reads "2 hr" and 90 reads "1 hr 30 min".
                    val dur = ChronoUnit.MINUTES.between(from, t)
                    val hr = dur / 60
                    val mn = dur % 60
                    T(
                        "· " + when {
                            hr == 0L -> "$dur min"
                            mn == 0L -> "$hr hr"
                            else -> "$hr hr $mn min"
                        },
                        Look.inter(12f),
                        if (here) Look.onAccent.copy(alpha = 0.8f) else Look.ink3,
                    )
                }
                Spacer(Modifier.weight(1f))
                if (here) SF("checkmark", 10f, Look.onAccent)
            }
        }
    }
}

/**
 * Labelled single-line text field. The hint sits underneath and is drawn only while the text is
 * empty, and `secret` masks the input.
 */
@Composable
private fun CalField(
    label: String, hint: String, text: String, secret: Boolean = false, set: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Box(
            Modifier
                .fillMaxWidth()
                .height(sdp(40f))
                .background(Look.paper, RoundedCornerShape(10.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1)
            BasicTextField(
                value = text, onValueChange = set,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = Look.inter(14f, color = Look.ink),
                cursorBrush = SolidColor(Look.accent2),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            )
        }
    }
}

/**
 * Page for connecting calendar sources, with one card each for iCloud, Google Calendar and
 * Outlook. Each card shows its source's status from `sources` or the fields to connect it, and
 * every finished connection bumps `round`, which reloads `sources`.
 */
@Composable
fun CalendarConnectPage(b: Business, done: () -> Unit) {
    val sources = remember { mutableStateOf<List<BoxCalendar.Source>>(emptyList()) }
    // A counter whose only job is to re-key the loading effect. Helpers increment it after a
    // connect or disconnect.
    val round = remember { mutableStateOf(0) }
    val appleId = remember { mutableStateOf("") }
    val appPassword = remember { mutableStateOf("") }
    val appleCal = remember { mutableStateOf("") }
    val msDomain = remember { mutableStateOf("") }
    val msApp = remember { mutableStateOf("") }
    // While Microsoft sign-in waits, holds (user code, verification address). When it is null, the
    // Outlook card shows its setup fields instead.
    val code = remember { mutableStateOf<Pair<String, String>?>(null) }
    // The id of the source whose connection is running. It is a single slot, so an Apple attempt
    // and an Outlook start cannot run at the same time.
    val working = remember { mutableStateOf<String?>(null) }
    // Error messages keyed by source id, each shown under its own card.
    val problem = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val scope: CoroutineScope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current

    // reload the connected sources whenever a connection round finishes
    LaunchedEffect(round.value) {
        // The business is set on BoxCalendar before the sources are read, so the list belongs to
        // this business.
        BoxCalendar.target = b
        sources.value = BoxCalendar.sources()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 32.dp)
            .widthIn(max = sdp(820f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTop(
            "Calendars",
            "Connect each calendar once. Vantage shows them together and can add, move or cancel events in them.",
        ) {
            PageButton("Done", primary = true, action = done)
        }
        // Apple
        CalendarConnectPageSection(
            sources, scope, round, problem,
            "icloud",
            "Apple Calendar",
            "With an app-specific password, the same way as iCloud Mail.",
        ) {
            connectAppleSection(
            appleId, appPassword, appleCal, scope, working, problem, round, this)
        }
        // Google
        CalendarConnectPageSection(
            sources, scope, round, problem,
            "googlecalendar",
            "Google Calendar",
            "With the Google key file, connected in Connected tools.",
        ) {
            Row(horizontalArrangement = Arrangement.Start) {
                // Google connects through ConnectPage pushed onto the page stack. When it
                // finishes, it pops back and bumps `round` so this page reloads.
                PillButton(
                    "Connect Google Calendar",
                    "arrow.right",
                    action = {
                        BoxConnectors.target = b
                        PageStack.push("Calendars") {
                            ConnectPage("googlecalendar") { PageStack.back(); round.value = round.value + 1 }
                        }
                    },
                )
            }
        }
        // Microsoft, signed in with a device code
        CalendarConnectPageSection(
            sources, scope, round, problem,
            "outlook",
            "Outlook Calendar",
            "Microsoft 365 work or school accounts. Sign in with a code on microsoft.com.",
        ) {
            OutlookCalendarForm(
            code, clip, msDomain, msApp, scope, working, problem, round)
        }
    }
}

/**
 * Read and write wrappers over the side panel's state holders, used by the helpers below that
 * change several holders together.
 */
private fun readStart(start: MutableState<LocalDateTime>): LocalDateTime = start.value
private fun writeStart(start: MutableState<LocalDateTime>, time: LocalDateTime) { start.value = time }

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
    // The span is kept by shifting the end by the same Duration. Moving a 9:00–10:30 event to
    // 11:00 shifts it by two hours, giving 11:00–12:30.
    val shift = Duration.between(readStart(start), n)
    writeStart(start, n)
    writeEnd(end, readEnd(end).plus(shift))
}

// Reset to a sensible span each way: all-day snaps to the day's start, timed to 9:00 for one hour.
private fun setSidePanelAllDay(allDay: MutableState<Boolean>, start: MutableState<LocalDateTime>, end: MutableState<LocalDateTime>, on: Boolean) {
    writeAllDay(allDay, on)
    if (on) {
        // Start snaps to midnight of its own date, and the end is set equal to it. sidePanelFields
        // then sends the day after as the end.
        writeStart(start, readStart(start).toLocalDate().atStartOfDay())
        writeEnd(end, readStart(start))
    } else {
        // Timed mode always resets to 9:00–10:00 on the start's date and discards any earlier
        // times.
        writeStart(start, readStart(start).toLocalDate().atTime(9, 0))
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
    // Dates are sent as plain ISO dates. A start on the 3rd with end on the 5th sends `at` as the
    // 3rd and `end` as the 6th.
    if (allDay.value) {
        f.put("allDay", true)
        f.put("at", start.value.toLocalDate().toString())
        // maxOf keeps the end from being earlier than the start, so an end date before the start
        // still sends the day after the start.
        f.put("end", maxOf(end.value.toLocalDate(), start.value.toLocalDate()).plusDays(1).toString())
    } else {
        // The local time is placed in `zone` and sent as a UTC instant in ISO-8601 form ending in
        // Z.
        f.put("at", start.value.atZone(zone).toInstant().toString())
        // An end that is not after the start is replaced by start plus one hour, so 14:00–14:00 is
        // sent as 14:00–15:00.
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
    // The working flag is set before the coroutine starts, so a tap arriving before the send
    // begins is already blocked by the callers' checks.
    writeWorking(working, true)
    writeProblem(problem, null)
    scope.launch {
        // Success runs `done`. Failure stores the exception's message, which can be null and so
        // clear the problem text.
        BoxCalendar.post(path, body).fold(
            onSuccess = { done() },
            onFailure = { writeProblem(problem, it.message) },
        )
        // Cleared after either outcome, so the buttons become usable again.
        writeWorking(working, false)
    }
}

// A chip that opens its item. Tapping the open chip again closes it.
@Composable
private fun whenRowChip(opened: String?, open: (String?) -> Unit, text: String, id: String) {
    // The chip is highlighted while its own picker is open. Tapping it then passes null, which
    // closes the picker.
    val on = opened == id
    Box(
        Modifier.height(28.dp).background(if (on) Look.accent else Look.rule, RoundedCornerShape(7.dp))
            .press { open(if (on) null else id) }.padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, Look.inter(13f, W.Semibold), if (on) Look.onAccent else Look.ink) }
}

// State accessors for the day picker and the calendar connect page, a source lookup,
// and the iCloud connect action that posts the credentials and records the outcome.
private fun dayPickShown(shown: MutableState<LocalDate>): LocalDate {
    // Reads the month DayPick shows.
    return shown.value
}

private fun setDayPickShown(shown: MutableState<LocalDate>, date: LocalDate) {
    shown.value = date
}

/**
 * Reads the loaded source list from the connect page's state.
 */
private fun calendarConnectPageSources(sources: MutableState<List<BoxCalendar.Source>>): List<BoxCalendar.Source> {
    return sources.value
}

private fun setCalendarConnectPageSources(sources: MutableState<List<BoxCalendar.Source>>, list: List<BoxCalendar.Source>) {
    sources.value = list
}

private fun calendarConnectPageRound(round: MutableState<Int>): Int {
    return round.value
}

private fun setCalendarConnectPageRound(round: MutableState<Int>, i: Int) {
    round.value = i
}

private fun calendarConnectPageAppleId(appleId: MutableState<String>): String {
    return appleId.value
}

private fun setCalendarConnectPageAppleId(appleId: MutableState<String>, s: String) {
    appleId.value = s
}

private fun calendarConnectPageAppPassword(appPassword: MutableState<String>): String {
    return appPassword.value
}

private fun setCalendarConnectPageAppPassword(appPassword: MutableState<String>, s: String) {
    appPassword.value = s
}

private fun calendarConnectPageAppleCal(appleCal: MutableState<String>): String {
    return appleCal.value
}

private fun setCalendarConnectPageAppleCal(appleCal: MutableState<String>, s: String) {
    appleCal.value = s
}

private fun calendarConnectPageMsDomain(msDomain: MutableState<String>): String {
    return msDomain.value
}

private fun setCalendarConnectPageMsDomain(msDomain: MutableState<String>, s: String) {
    msDomain.value = s
}

private fun calendarConnectPageMsApp(msApp: MutableState<String>): String {
    return msApp.value
}

private fun setCalendarConnectPageMsApp(msApp: MutableState<String>, s: String) {
    msApp.value = s
}

private fun calendarConnectPageCode(code: MutableState<Pair<String, String>>): Pair<String, String> {
    return code.value
}

private fun setCalendarConnectPageCode(code: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    code.value = pair
}

private fun calendarConnectPageWorking(working: MutableState<String?>): String? {
    return working.value
}

private fun setCalendarConnectPageWorking(working: MutableState<String?>, s: String?) {
    working.value = s
}

private fun calendarConnectPageProblem(problem: MutableState<Map<String, String>>): Map<String, String> {
    return problem.value
}

private fun setCalendarConnectPageProblem(problem: MutableState<Map<String, String>>, map: Map<String, String>) {
    problem.value = map
}

private fun findCalendarConnectPageSource(sources: MutableState<List<BoxCalendar.Source>>, id: String): BoxCalendar.Source? {
    // Returns the first source with this id, or null when none has been loaded, which makes the
    // card show its connect controls.
    return calendarConnectPageSources(sources).find { it.id == id }
}

private fun connectApple(
    scope: CoroutineScope,
    working: MutableState<String?>,
    problem: MutableState<Map<String, String>>,
    appleId: MutableState<String>,
    appPassword: MutableState<String>,
    appleCal: MutableState<String>,
    round: MutableState<Int>
) {
    // Only one connection attempt runs at a time.
    if (calendarConnectPageWorking(working) != null) {
        return
    }
    // Marking the attempt with "icloud" blocks other attempts and switches the Apple button text
    // to "Checking…".
    setCalendarConnectPageWorking(working, "icloud")
    // The previous iCloud error is removed, so only this attempt's outcome is shown.
    setCalendarConnectPageProblem(problem, calendarConnectPageProblem(problem) - "icloud")
    scope.launch {
        BoxCalendar.post("/calendar/icloud/connect", buildJsonObject {
            put("appleId", calendarConnectPageAppleId(appleId).trim())
            // The password is trimmed and lowercased before it is sent.
            put("password", calendarConnectPageAppPassword(appPassword).trim().lowercase())
            // The calendar name is sent only when one was typed.
            if (calendarConnectPageAppleCal(appleCal).isNotBlank()) {
                put("calendar", calendarConnectPageAppleCal(appleCal).trim())
            }
        }).onSuccess {
            // On success the password field is emptied and the round bumped, which reloads the
            // sources and flips the card to its connected view.
            setCalendarConnectPageAppPassword(appPassword, "")
            setCalendarConnectPageRound(round, calendarConnectPageRound(round) + 1)
        }.onFailure {
            // A failure with no message still records an entry, with empty text.
            setCalendarConnectPageProblem(problem, calendarConnectPageProblem(problem) + ("icloud" to (it.message ?: "")))
        }
        // Reached after either outcome, so a failure also frees the slot for another try.
        setCalendarConnectPageWorking(working, null)
    }
}

/**
 * Draws the hour grid in the constraints scope. A header row of days, a row of all-day chips, then
 * a scrolling 24-hour canvas. The canvas has day columns that take hover and taps, a preview of
 * the hovered slot, one positioned card per timed event that can be tapped or dragged, and the
 * current-time line. All positions are dp numbers derived from `gutter`, `col` and `hour`.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun BoxWithConstraintsScope.timeGridContent(
    gutter: Float,
    days: List<LocalDate>,
    events: List<BoxCalendar.Event>,
    scroll: ScrollState,
    today: LocalDate,
    canAdd: Boolean,
    addAllDay: (LocalDate) -> Unit,
    selected: String?,
    open: (BoxCalendar.Event) -> Unit,
    hour: Float,
    density: Float,
    add: (LocalDateTime) -> Unit,
    hoverSlot: MutableState<Pair<Int, Int>?>,
    drag: MutableState<Triple<String, Float, Float>?>,
    hoverEvent: MutableState<String?>,
    move: (BoxCalendar.Event, ZonedDateTime) -> Unit
) {
    // Column width is what remains after the gutter, split evenly across the days. With 758 dp, a
    // 58 dp gutter and 7 days, each column is 100 dp.
    val col = (maxWidth.value - gutter) / days.size
    Column {
        Row(Modifier.height(40.dp)) {
            Spacer(Modifier.width(gutter.dp))
            days.forEach { d ->
                Row(
                    Modifier.width(col.dp).fillMaxHeight(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A single-day view spells out the weekday, and several days use the short
                    // form.
                    T(
                        d.format(DateTimeFormatter.ofPattern(if (days.size == 1) "EEEE" else "EEE", Locale("en", "AU"))),
                        Look.inter(12.5f, W.Medium),
                        color = if (d == today) Look.ink else Look.ink3
                    )
                    Box(
                        Modifier.size(26.dp).background(if (d == today) Look.accent else Color.Transparent, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { T("${d.dayOfMonth}", Look.inter(15f, W.Bold), color = if (d == today) Look.onAccent else Look.ink) }
                }
            }
        }

        val allDay = events.filter { it.allDay }
        Row(Modifier.padding(vertical = 4.dp)) {
            // The label's width plus the 8 dp spacer adds up to the gutter, so the chips start
            // where the hour grid's day columns start.
            T("all-day", Look.inter(10.5f, W.Medium), color = Look.ink3, modifier = Modifier.width((gutter - 8).dp).padding(top = 5.dp), align = TextAlign.End)
            Spacer(Modifier.width(8.dp))
            days.forEachIndexed { i, d ->
                Column(Modifier.width((col - if (i == 0) 8f else 0f).dp).padding(horizontal = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // All-day events show in every column whose date they cover.
                    allDay.filter { covers(it, d) }.forEach { e ->
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = 20.dp).background(BoxCalendar.colour(e.source).copy(alpha = if (selected == e.key) 1f else 0.85f), RoundedCornerShape(4.dp))
                                .pointerHoverIcon(PointerIcon.Hand).press { open(e) }.padding(horizontal = 6.dp),
                            contentAlignment = Alignment.CenterStart
                        ) { T(e.title, Look.inter(11.5f, W.Semibold), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
                    }
                    // An 18 dp empty strip under each day's chips takes taps to add an all-day
                    // event, but only when adding is allowed.
                    Box(Modifier.fillMaxWidth().height(18.dp).then(if (canAdd) Modifier.press { addAllDay(d) } else Modifier))
                }
            }
        }
        BHairline()

        Box(Modifier.fillMaxSize().verticalScroll(scroll)) {
            // Twenty-four rows of `hour` dp, plus 10 dp of top padding so the first label's upward
            // offset is not clipped.
            Box(Modifier.fillMaxWidth().height((24 * hour + 10).dp).padding(top = 10.dp)) {
                Column {
                    (0 until 24).forEach { h ->
                        Row(Modifier.height(hour.dp)) {
                            // Midnight has no label, 12 reads "Noon", and later hours count from
                            // 1, so 13 reads "1 pm".
                            T(if (h == 0) "" else if (h == 12) "Noon" else if (h > 12) "${h - 12} pm" else "$h am",
                                Look.inter(10.5f, W.Medium), color = Look.ink3, align = TextAlign.End, modifier = Modifier.width((gutter - 8).dp).offset(y = (-7).dp))
                            Spacer(Modifier.width(8.dp))
                            Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
                        }
                    }
                }
                // Each day gets a full-height overlay at its x offset that takes hover and taps
                // for new events. Today is tinted only when several days are shown.
                days.forEachIndexed { i, d ->
                    Box(
                        Modifier.offset(x = (gutter + i * col).dp).width(col.dp).fillMaxHeight().background(
                            if (d == today && days.size > 1) Look.accent.copy(alpha = 0.03f) else Color.Transparent
                        )
                            .onPointerEvent(PointerEventType.Move) { pe ->
                                if (canAdd) {
                                    val ch = pe.changes.first()
                                    // Pixels become dp, 5 dp is taken off, and the rest is divided
                                    // by dp per minute and snapped to a quarter-hour. At 305 dp,
                                    // (305 − 5) / 1 = 300 minutes, which snaps to 300 (5:00).
                                    val m = (((ch.position.y / density) - 5f) / (hour / 60f) / 15f).roundToInt() * 15
                                    val nh = hoverSlot.value
                                    // State is written only when the column or slot changes, not
                                    // on every pointer move. The stored minute is clamped to
                                    // 0–1425 (23:45).
                                    if (nh == null || nh.first != i || nh.second != m) hoverSlot.value = i to m.coerceIn(0, 23 * 60 + 45)
                                }
                            }
                            .onPointerEvent(PointerEventType.Exit) {
                                // A column's exit clears the hover only if that column owns it, so
                                // entering the next column is not undone.
                                if (hoverSlot.value?.first == i) hoverSlot.value = null
                            }
                            .pointerInput(d, canAdd) {
                                // Taps use the same pixel-to-minute arithmetic, clamped to the
                                // day. A snapped 555 becomes 9:15 on that column's date.
                                if (canAdd) detectTapGestures { p ->
                                    val m = ((((p.y / density) - 5f) / (hour / 60f) / 15f).roundToInt() * 15).coerceIn(0, 23 * 60 + 45)
                                    add(d.atTime(m / 60, m % 60))
                                }
                            }
                    ) {
                        Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule.copy(alpha = 0.7f)))
                    }
                }
                // Preview of the half-hour slot under the pointer
                val slotHover = hoverSlot.value
                if (slotHover != null) {
                    val i = slotHover.first
                    val m = slotHover.second
                    // The preview is hidden while an event is dragged or hovered. The index check
                    // skips a stale slot after the number of days drops.
                    if (drag.value == null && hoverEvent.value == null && i < days.size) Box(
                        Modifier.offset((gutter + i * col + 3).dp, (m / 60f * hour + 1).dp).size((col - 6).dp, (hour / 2 - 2).dp)
                            .background(Look.ink.copy(alpha = 0.06f), RoundedCornerShape(5.dp)).border(1.dp, Look.ink.copy(alpha = 0.18f), RoundedCornerShape(5.dp)).padding(start = 8.dp, top = 3.dp)
                    ) { T(BoxCalendar.time(LocalTime.of(m / 60, m % 60)), Look.inter(10.5f, W.Semibold), color = Look.ink2) }
                }
                days.forEachIndexed { i, d ->
                    val timed = events.filter { !it.allDay && BoxCalendar.instant(it.at)?.toLocalDate() == d }
                    val ln = lanes(timed)
                    timed.forEach { e ->
                        val a = BoxCalendar.instant(e.at)!!
                        val b = BoxCalendar.instant(e.end) ?: a.plusHours(1)
                        // Top is the minutes from midnight in the event's own zone, at one dp per
                        // minute. A 9:30 start sits at 570 dp.
                        val top = ChronoUnit.MINUTES.between(d.atStartOfDay(a.zone), a) / 60f * hour
                        // Height is at least 20 dp and leaves a 2 dp gap below. A 30-minute event
                        // is 28 dp tall.
                        val height = maxOf(20f, ChronoUnit.MINUTES.between(a, b) / 60f * hour - 2f)
                        // Events that `lanes` did not place take the full width.
                        val (lane, of) = ln[e.key] ?: (0 to 1)
                        // Lanes split the usable width evenly. With a 100 dp column and 2 lanes
                        // each is 47 dp, and the card's minimum width is 24 dp.
                        val w = (col - 6f) / of
                        val c = BoxCalendar.colour(e.source)
                        val on = selected == e.key

                        // Only changeable events from these sources can be dragged
                        val movable = e.canChange && e.source in setOf("icloud", "googlecalendar", "outlook")
                        // This card's drag offsets, present only while this card is the one being
                        // dragged.
                        val dr = drag.value?.takeIf { it.first == e.key }

                        val pointerMods = if (movable) {
                            // The key includes the start, so the gesture restarts after the
                            // event's time changes.
                            Modifier.pointerInput(e.key, col, "drag", a) {
                                detectDragGestures(
                                    onDragStart = { drag.value = Triple(e.key, 0f, 0f) },
                                    onDrag = { change, off ->
                                        change.consume()
                                        val cur = drag.value ?: Triple(e.key, 0f, 0f)
                                        drag.value = Triple(e.key, cur.second + off.x / density, cur.third + off.y / density)
                                    },
                                    onDragEnd = {
                                        val cur = drag.value
                                        drag.value = null
                                        if (cur != null) {
                                            // The horizontal offset rounds to whole days and the
                                            // vertical one snaps to quarter-hours. Moving 130 dp
                                            // right and 50 dp down gives 1 day and 50 minutes,
                                            // which snaps to 45 minutes.
                                            val dayShift = (cur.second / col).roundToInt()
                                            val minutes = (cur.third / hour * 60f / 15f).roundToInt() * 15
                                            // A drag that snaps back to its starting slot sends
                                            // nothing.
                                            if (dayShift != 0 || minutes != 0) {
                                                // Only the new start is passed on, built from the
                                                // event's original start. The receiver decides what
                                                // happens to the end.
                                                move(e, a.plusDays(dayShift.toLong()).plusMinutes(minutes.toLong()))
                                            }
                                        }
                                    },
                                    onDragCancel = { drag.value = null }
                                )
                            }
                        } else Modifier
                        Box(
                            Modifier.offset((gutter + i * col + 3f + lane * w + (dr?.second ?: 0f)).dp, (top + (dr?.third ?: 0f)).dp)
                                .size(maxOf(24f, w - 2f).dp, height.dp)
                                .zIndex(if (dr != null) 10f else if (on) 5f else 1f)
                                .background(if (on) c else c.copy(alpha = if (hoverEvent.value == e.key) 0.3f else 0.18f), RoundedCornerShape(5.dp))
                                .pointerHoverIcon(PointerIcon.Hand)
                                .onPointerEvent(PointerEventType.Enter) { hoverEvent.value = e.key }
                                .onPointerEvent(PointerEventType.Exit) { if (hoverEvent.value == e.key) hoverEvent.value = null }
                                .pointerInput(e.key, col, movable) {
                                    // Taps are detected in their own pointer input ahead of the
                                    // drag detector, so a tap opens the event without moving it.
                                    detectTapGestures(onTap = { open(e) })
                                }
                                .then(pointerMods)
                        ) {
                            Box(Modifier.padding(vertical = 2.dp).width(3.dp).fillMaxHeight().background(c, RoundedCornerShape(2.dp)))
                            Column(Modifier.padding(start = 8.dp, end = 4.dp, top = 3.dp)) {
                                // Cards taller than 42 dp wrap the title over up to three lines.
                                // Shorter cards keep it to one line.
                                T(e.title, Look.inter(11.5f, W.Semibold), color = if (on) Color.White else Look.ink, maxLines = if (height > 42f) 3 else 1,
                                    overflow = TextOverflow.Ellipsis, softWrap = height > 42f)
                                // Only cards taller than 34 dp have room for the time and location
                                // line.
                                if (height > 34f) T(BoxCalendar.time(a) + (e.where?.let { " · $it" } ?: ""), Look.inter(10.5f),
                                    color = if (on) Color.White.copy(alpha = 0.85f) else Look.ink2, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, softWrap = false)
                            }
                        }
                    }
                }
                // The red now-line appears only when today is one of the shown days.
                val nowIdx = days.indexOf(today)
                if (nowIdx >= 0) {
                    val now = LocalTime.now()
                    // The time is read when the grid composes and does not tick by itself. 14:30
                    // gives 870 / 60 × 60 = 870 dp.
                    val y = (now.hour * 60 + now.minute) / 60f * hour
                    Box(Modifier.offset((gutter + nowIdx * col).dp, (y - 1).dp).width(col.dp).height(2.dp).background(Look.bad))
                    // The 9 dp dot is shifted by half its size so that its centre sits on the line
                    // at the column's left edge.
                    Box(Modifier.offset((gutter + nowIdx * col - 4.5f).dp, (y - 4.5f).dp).size(9.dp).background(Look.bad, CircleShape))
                }
            }
        }
    }
}

private fun calendarSidePanelItem2Click(w: BoxCalendar.Source, source: MutableState<String>) {
    // Makes this writable calendar the one a new event goes to.
    source.value = w.id
}

private fun calendarSidePanelCancelClick(
    working: MutableState<Boolean>,
    event: BoxCalendar.Event,
    scope: CoroutineScope,
    problem: MutableState<String?>,
    done: () -> Unit
) {
    // A cancel already running blocks another.
    if (working.value) return
    // The cancel body carries the event's source, id, title and raw start, and is posted to the
    // events cancel path.
    sendFromSidePanel(scope, working, problem, done, "/calendar/events/cancel",
        buildJsonObject { put("source", event.source); put("id", event.id); put("title", event.title); put("at", event.at) })
}

private fun calendarSidePanelSaveClick(
    working: MutableState<Boolean>,
    title: MutableState<String>,
    source: MutableState<String>,
    place: MutableState<String>,
    notes: MutableState<String>,
    zone: ZoneId,
    allDay: MutableState<Boolean>,
    start: MutableState<LocalDateTime>,
    end: MutableState<LocalDateTime>,
    scope: CoroutineScope,
    problem: MutableState<String?>,
    done: () -> Unit
) {
    // Nothing is sent while a call runs, when the title is blank, or when no calendar is chosen.
    if (working.value || title.value.isBlank() || source.value.isEmpty()) return
    sendFromSidePanel(scope, working, problem, done, "/calendar/events", buildJsonObject {
        put("source", source.value)
        put("title", title.value.trim())
        // Location and notes are sent, trimmed, only when they have text.
        if (place.value.isNotBlank()) put("where", place.value.trim())
        if (notes.value.isNotBlank()) put("notes", notes.value.trim())
        // Times and the all-day flag are added by sidePanelFields, using the same date and instant
        // rules as the move request.
        sidePanelFields(zone, allDay, start, end, this)
    })
}

private fun calendarSidePanelMoveClick(
    working: MutableState<Boolean>,
    event: BoxCalendar.Event,
    zone: ZoneId,
    allDay: MutableState<Boolean>,
    start: MutableState<LocalDateTime>,
    end: MutableState<LocalDateTime>,
    scope: CoroutineScope,
    problem: MutableState<String?>,
    done: () -> Unit
) {
    // A move already running blocks another.
    if (working.value) return
    sendFromSidePanel(scope, working, problem, done, "/calendar/events/move", buildJsonObject {
        // The move body names the event by source and id and carries the title, and
        // sidePanelFields adds the new times.
        put("source", event.source); put("id", event.id); put("title", event.title)
        sidePanelFields(zone, allDay, start, end, this)
    })
}

/**
 * Contents of the Apple card when it is not connected. Steps text, then fields for the Apple ID,
 * app-specific password and an optional calendar name, then a button that calls connectApple.
 */
@Composable
private fun connectAppleSection(
    appleId: MutableState<String>,
    appPassword: MutableState<String>,
    appleCal: MutableState<String>,
    scope: CoroutineScope,
    working: MutableState<String?>,
    problem: MutableState<Map<String, String>>,
    round: MutableState<Int>,
    section: ColumnScope
) {
    T(
        "1. Go to account.apple.com, then Sign-In and Security, then App-Specific Passwords.\n" +
            "2. Make one called \"Vantage calendar\" and paste it below.",
        Look.inter(13f), Look.ink2
    )
    CalField("Apple ID", "you@icloud.com", appleId.value, set = { appleId.value = it })
    // The password field is marked secret, so its text is masked.
    CalField("App-specific password", "abcd-efgh-ijkl-mnop", appPassword.value, true) { appPassword.value = it }
    CalField("Calendar to add events to (optional)", "Work", appleCal.value, set = { appleCal.value = it })
    // "icloud" marks an Apple connection attempt in progress
    Row { PillButton(
        if (working.value == "icloud") "Checking…" else "Connect Apple Calendar",
        "arrow.right", true,
        onClick = { if (appleId.value.isNotBlank() && appPassword.value.isNotBlank()) connectApple(scope, working, problem, appleId, appPassword, appleCal, round) }
    ) }
}

// Disconnect action for a calendar entry in the connect page section.
private fun onDisconnectClick(id: String, scope: CoroutineScope, round: MutableState<Int>) {
  // Passes the tap on to disconnect, which posts the request and then reloads the page.
  disconnect(scope, round, id)
}

// Card body for one calendar source on the connect page: a coloured dot, the name and its
// status, then either the connected account or the connect controls, and any problem text.
@Composable
private fun ColumnScope.connectSection(
  id: String,
  name: String,
  line: String,
  connected: BoxCalendar.Source?,
  scope: CoroutineScope,
  round: MutableState<Int>,
  problem: MutableState<Map<String, String>>,
  content: @Composable ColumnScope.() -> Unit,
) {
  // The header always shows. Below it is either the connected account or the connect text and
  // controls.
  Column(verticalArrangement = Arrangement.spacedBy(12f.sdp()), horizontalAlignment = Alignment.Start) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.size(11.dp).background(BoxCalendar.colour(id), CircleShape))
      T(name, Look.inter(17f, W.Bold), Look.ink)
      Spacer(Modifier.weight(1f))
      // A connected source with no health value, or with "ok", reads "Connected" in Look.good. Any
      // other health value reads "Needs attention" in Look.warn.
      if (connected != null && connected.connected)
        T(if (connected.health == null || connected.health == "ok") "Connected" else "Needs attention", Look.inter(12.5f, W.Semibold), if (connected.health == null || connected.health == "ok") Look.good else Look.warn)
    }
    if (connected != null && connected.connected) {
      // Shows the account, plus the calendar events are added to, when each is present. A missing
      // part is left out of the comma-joined text.
      T(listOfNotNull(connected.account, connected.calendar?.let { "adds to \"$it\"" }).joinToString(", "), Look.inter(13.5f), Look.ink2)
      // Google Calendar is the only source without a take-off button here.
      if (id != "googlecalendar") Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Remembering the lambda by scope and id gives the button the same handler across
        // recompositions.
        PillButton("Take it off", "minus.circle", onClick = remember(scope, id) { { onDisconnectClick(id, scope, round) } })
      }
    } else {
      // Sources that are not connected show their description, then the card's own connect
      // controls.
      T(line, Look.inter(13.5f), Look.ink3)
      content()
    }
    // A card's problem text shows in both states, so an error stays visible until the next attempt
    // clears it.
    problem.value[id]?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
  }
}

// ── Outlook / Microsoft connect — the OAuth device flow ─────────────────────

/** Starts the Microsoft sign-in. The server hands back a short code and a
 *  verification URL; this screen shows them and polls the server until the
 *  sign-in finishes. */
private fun startOutlook(
    scope: kotlinx.coroutines.CoroutineScope,
    working: MutableState<String?>,
    problem: MutableState<Map<String, String>>,
    msDomain: MutableState<String>,
    msApp: MutableState<String>,
    code: MutableState<Pair<String, String>?>,
    round: MutableState<Int>,
) {
    // Marks the Outlook attempt as running, which switches the button text and blocks other
    // attempts, and removes any old Outlook error.
    working.value = "outlook"
    problem.value -= "outlook"
    scope.launch {
        // The trimmed domain goes as `tenant` and the trimmed app id as `clientId`.
        val started = BoxCalendar.post(
            "/calendar/outlook/start",
            buildJsonObject {
                put("tenant", msDomain.value.trim())
                put("clientId", msApp.value.trim())
            },
        )
        started.onSuccess { r ->
            val userCode = r.str("code") ?: ""
            val url = r.str("url") ?: "https://microsoft.com/devicelogin"
            // Setting the code switches the Outlook card to the code view.
            code.value = userCode to url
            // Poll every 5 seconds, for up to 15 minutes.
            for (i in 0 until 180) {
                delay(5_000)
                // The loop stops as soon as the code is null.
                if (code.value == null) break
                // Each poll posts an empty body to the finish path.
                val f = BoxCalendar.post("/calendar/outlook/finish", buildJsonObject {})
                // A failed poll ends the wait, returns the card to its setup fields and records
                // the error.
                if (f.isFailure) {
                    code.value = null
                    problem.value = problem.value + ("outlook" to (f.exceptionOrNull()?.message ?: ""))
                    break
                }
                // A reply without `waiting` set to true ends the wait. The code is cleared and the
                // round bumped, so the page reloads and shows Outlook's status.
                if (f.getOrNull()?.bool("waiting") != true) {
                    code.value = null
                    round.value++
                    break
                }
            }
        }
        // When the start request itself failed, no code is shown and only the error is recorded.
        started.onFailure { problem.value = problem.value + ("outlook" to (it.message ?: "")) }
        // Cleared only after polling ends, so the Outlook attempt holds the working slot for the
        // whole wait.
        working.value = null
    }
}

private fun disconnect(scope: kotlinx.coroutines.CoroutineScope, round: MutableState<Int>, id: String) {
    // The result of the post is not checked. The round is bumped either way, so the card shows
    // whatever the reloaded sources say.
    scope.launch { BoxCalendar.post("/calendar/$id/disconnect", buildJsonObject {}); round.value++ }
}

// Every event of a finished overlap group gets the group's lane count.
private fun lanesFlush(group: ArrayList<BoxCalendar.Event>, ends: ArrayList<ZonedDateTime>, out: HashMap<String, Pair<Int, Int>>) {
    // Every event in the group gets the number of lanes the group used. The `!!` relies on `lanes`
    // having written each key before it was added to the group.
    group.forEach { e -> out[e.key] = out[e.key]!!.first to ends.size }
    // Both lists are emptied so the next group starts with no lanes.
    group.clear()
    ends.clear()
}

// One provider's card on the connect page: its header, then the connect controls or what is
// connected.
@Composable
private fun CalendarConnectPageSection(
    sources: MutableState<List<BoxCalendar.Source>>,
    scope: CoroutineScope,
    round: MutableState<Int>,
    problem: MutableState<Map<String, String>>,
    id: String,
    name: String,
    line: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each card sits below the one before it, with a top gap scaled by sdp.
    Box(Modifier.padding(top = sdp(18f))) {
        BCard(20f) {
            Column {
                // Looks up this card's source by id. A null result makes the card show its connect
                // controls.
                connectSection(id, name, line, findCalendarConnectPageSource(sources, id), scope, round, problem, content)
            }
        }
    }
}

// Outlook sign-in with a device code: the Microsoft app details, then the code to type on
// microsoft.com while Vantage waits for the sign-in to finish.
@Composable
private fun OutlookCalendarForm(
    code: MutableState<Pair<String, String>?>,
    clip: ClipboardManager,
    msDomain: MutableState<String>,
    msApp: MutableState<String>,
    scope: CoroutineScope,
    working: MutableState<String?>,
    problem: MutableState<Map<String, String>>,
    round: MutableState<Int>,
) {
    // The card has two states. While a code is held it shows the code to type; otherwise it shows
    // the setup fields.
    val c = code.value
    if (c != null) {
        T("Open microsoft.com/devicelogin, type this code and sign in with the business's Microsoft account:",
            Look.inter(13f), Look.ink2)
        // The code is drawn large in a monospace font so it is easy to read and type.
        T(c.first, TextStyle(fontSize = (30f * s).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace), Look.ink)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Open Microsoft", "arrow.up.right.square", prominent = true) {
                // The address is on screen to type in where the desktop cannot open a browser.
                runCatching { Desktop.getDesktop().browse(URI(c.second)) }
            }
            // Copies only the code, not the address.
            PillButton("Copy code", "doc.on.doc") { clip.setText(AnnotatedString(c.first)) }
        }
        T("Vantage finishes by itself once you've signed in.", Look.inter(12.5f), Look.ink3)
    } else {
        T("Your Microsoft admin registers an app for Vantage once (Microsoft Entra, App registrations, with \"Allow public client flows\" on and the Calendars.ReadWrite permission).",
            Look.inter(13f), Look.ink2)
        CalField("Microsoft domain", "yourbusiness.com.au", msDomain.value, set = { msDomain.value = it })
        CalField("App (client) ID", "11111111-2222-3333-4444-555555555555", msApp.value, set = { msApp.value = it })
        Row {
            PillButton(if (working.value == "outlook") "Asking Microsoft…" else "Get a sign-in code", "arrow.right", prominent = true) {
                // A new sign-in starts only when no attempt is running and both the domain and the
                // app id have text.
                if (working.value == null && msDomain.value.isNotBlank() && msApp.value.isNotBlank())
                    startOutlook(scope, working, problem, msDomain, msApp, code, round)
            }
        }
    }
}
