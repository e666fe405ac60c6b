/*
 * Shows one business's calendar in day, week or month view. The anchor date and mode set the run
 * of visible dates. That whole run is fetched in one BoxCalendar.span call, and the result feeds a
 * sources sidebar, a header with mode, navigation and create controls, a body grid and an optional
 * side panel. Most state is remembered per business id, so switching business starts fresh.
 * Bumping `round` is the one way to refetch: retry, connect, move and panel saves all do it, while
 * hiding a source only filters what was already loaded.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

// Order used by the source filter.
private val ORDER = listOf("icloud", "googlecalendar", "outlook")

/**
 * Drops duplicates, then sorts by position in ORDER, with unknown ids ranked 9 so they follow all
 * three listed ones, breaking ties by display name. For example {"outlook", "x", "icloud"} gives
 * icloud (0), outlook (2), x (9).
 */
internal fun ordered(ids: Collection<String>): List<String> =
    ids.toSet().sortedWith(compareBy({ ORDER.indexOf(it).let { i -> if (i < 0) 9 else i } }, { BoxCalendar.name(it) }))

@Composable
fun CalendarPage(b: Business) {
    // Assigned on every recomposition, ahead of the BoxCalendar calls made further down.
    BoxCalendar.target = b
    // Keyed on b.id, so view mode and anchor reset to a week around today when the business
    // changes.
    var mode by remember(b.id) { mutableStateOf(CalMode.Week) }
    var anchor by remember(b.id) { mutableStateOf(LocalDate.now()) }

    // What the box says, what it's hiding, how to retry, what to open.
    var got by remember(b.id) { mutableStateOf<Result<BoxCalendar.Week>?>(null) }
    // Kept apart from `got` and replaced only on success, so a failed reload leaves the last
    // loaded events in place for the sidebar and side panel.
    var events by remember(b.id) { mutableStateOf<List<BoxCalendar.Event>>(emptyList()) }
    // Source ids the user switched off; used only to filter, never sent with a request.
    var hidden by remember(b.id) { mutableStateOf(setOf<String>()) }
    // A bare counter: any increment restarts the load effect below, whatever its value.
    var round by remember { mutableStateOf(0) }
    // Null means no side panel; New carries start, end and an all-day flag, and Open carries an
    // event key.
    var panel by remember(b.id) {
        // Verification harness: "new" opens the create sheet on load.
        mutableStateOf<CalPanel?>(
            when (System.getenv("VANTAGE_CALENDAR_PANEL")) {
                "new" -> CalPanel.New(
                    LocalDate.now().atTime(10, 0),
                    LocalDate.now().atTime(11, 0),
                    false,
                )
                else -> null
            }
        )
    }
    // Why nothing moved — so failure is never silent.
    var note by remember { mutableStateOf<String?>(null) }

    // Lets move run its write outside composition.
    val scope = rememberCoroutineScope()
    // Verification harness: land on a view without needing a mouse.
    System.getenv("VANTAGE_CALENDAR_MODE")?.let { m ->
        LaunchedEffect(Unit) { CalMode.entries.firstOrNull { it.name.equals(m, true) }?.let { mode = it } }
    }

    // The pieces of time this view needs — Monday-first, always.
    val days: List<LocalDate> = when (mode) {
        // Day view is the anchor alone.
        CalMode.Day -> listOf(anchor)
        CalMode.Week -> {
            // Monday on or before the anchor plus six days; an anchor on a Thursday gives the
            // Monday three days earlier through the Sunday after.
            val mon = BoxCalendar.monday(anchor); (0L..6L).map { mon.plusDays(it) }
        }
        // Forty-two days from the Monday on or before the 1st. If the 1st is a Wednesday the grid
        // starts two days earlier, and its last rows spill into the next month.
        CalMode.Month -> {
            // A full six rows, Monday-first — the classic month grid.
            val first = anchor.withDayOfMonth(1); val mon = BoxCalendar.monday(first)
            (0L..41L).map { mon.plusDays(it) }
        }
    }

    // Load the whole visible range in one ask, whenever it changes or Retry bumps.
    LaunchedEffect(b.id, mode, days.first(), round) {
        // The end bound is the day after the last visible date, so a week asks from Monday to the
        // following Monday. The effect is keyed on days.first() rather than anchor, so moving the
        // anchor within the same week or month grid does not refetch.
        val span = BoxCalendar.span(days.first(), days.last().plusDays(1))
        // Replaced whole on each answer; the previous result stays on screen until this one
        // arrives.
        got = span
        span.onSuccess { events = it.events }
        // Verification harness: open the "Coffee roaster visit" event on load.
        if (System.getenv("VANTAGE_CALENDAR_PANEL") == "open") {
            // Matches on exact title among the freshly loaded events; nothing opens if no such
            // event came back.
            events.firstOrNull { it.title == "Coffee roaster visit" }
                ?.let { panel = CalPanel.Open(it.key) }
        }
    }

    // Null while the first answer is pending or when the last one failed.
    val week = got?.getOrNull()
    val sources = week?.sources ?: emptyList()
    // Only connected sources that allow changes can take new events; when it is empty the create
    // button is disabled and startNew does nothing.
    val writable = sources.filter { it.connected && it.canChange }
    // Client-side filter over already loaded events, so toggling a source needs no reload.
    val shown = events.filterNot { it.source in hidden }

    // Day shows the full date and Month the anchor's month.
    val title = when (mode) {
        CalMode.Day -> anchor.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("en", "AU")))
        // Week takes its month from the Thursday, days[3]. A week crossing two months is titled by
        // whichever month holds at least four of its seven days.
        CalMode.Week -> days[3].format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("en", "AU")))
        // Uses the anchor rather than days.first(), because the grid usually opens in the previous
        // month.
        CalMode.Month -> anchor.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("en", "AU")))
    }

    // Moves the anchor by whole days, weeks or months, following the view.
    fun step(by: Long) {
        // plusMonths clamps to the last valid day, so stepping forward from the 31st lands on the
        // month's last day.
        anchor = when (mode) {
            CalMode.Day -> anchor.plusDays(by)
            CalMode.Week -> anchor.plusWeeks(by)
            CalMode.Month -> anchor.plusMonths(by)
        }
    }

    // Opens the create sheet at the picked time, or at ten on a fitting day.
    fun startNew(at: LocalDateTime?) {
        // Matches the disabled create button; without this, a keyboard or grid call could still
        // open the sheet.
        if (writable.isEmpty()) return
        // Day view uses the anchor. Otherwise it uses today when today is visible, else the first
        // visible day, which in month view can fall in the previous month.
        val day = if (mode == CalMode.Day) anchor else days.firstOrNull { it == LocalDate.now() } ?: days.first()
        // With no picked time the draft is ten to eleven on that day.
        val start = at ?: day.atTime(10, 0)
        panel = CalPanel.New(start, start.plusHours(1), false)
    }

    // The result only sets or clears the note. `round` is bumped either way, so the grid is
    // redrawn from what the box now holds and a refused drag snaps back.
    fun move(e: BoxCalendar.Event, to: LocalDateTime) {
        scope.launch {
            BoxCalendar.move(e, to)
                .onSuccess { note = null }
                .onFailure { note = it.message }
            round++
        }
    }

    // Passed to the side panel so a save or cancel both closes it and refetches.
    fun reload() {
        panel = null
        round++
    }

    // Three columns: sources sidebar, date column, and the panel when one is open.
    Row(Modifier.fillMaxSize().background(Look.paper).padding(top = 32.dp)) {

        // — Sources: each row toggles its calendar on and off.
        Column(
            Modifier.width((232 * s).dp).fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // Picking a date there moves only the anchor; the mode stays as it is.
            MiniMonth(anchor, days.toSet(), mode, hidden, round) { anchor = it }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                T("Calendars", Look.inter(12.5f, W.Semibold), Look.ink3)
                // Connected sources show their square even with nothing on them yet.
                val present = ordered(sources.filter { it.connected }.map { it.id } + events.map { it.source })
                // The list joins connected source ids with ids seen on events. A source that still
                // has events but is no longer connected keeps its row.
                if (present.isEmpty()) {
                    T("None connected yet", Look.inter(13f), Look.ink3)
                }
                // Pressing a row adds its id to `hidden` or removes it, flipping between shown and
                // hidden.
                present.forEach { id ->
                    val on = id !in hidden
                    // Null when the id comes only from events; such a row gets no account line and
                    // no warning dot.
                    val source = sources.firstOrNull { it.id == id }
                    Row(
                        Modifier.fillMaxWidth()
                            .press { hidden = if (on) hidden + id else hidden - id },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // Filled with the source colour when shown, outlined only when hidden.
                        Box(
                            Modifier.size(15.dp)
                                .background(if (on) BoxCalendar.colour(id) else Color.Transparent, RoundedCornerShape(4.dp))
                                .border(1.5.dp, BoxCalendar.colour(id), RoundedCornerShape(4.dp)),
                            contentAlignment = Alignment.Center,
                        ) { if (on) SF("checkmark", 8f, Color.White) }
                        // The account under the name, in the quiet tertiary tone.
                        Column(Modifier.weight(1f)) {
                            T(BoxCalendar.name(id), Look.inter(13f, W.Medium), Look.ink, maxLines = 1)
                            source?.account?.let { T(it, Look.inter(11f), Look.ink3, maxLines = 1) }
                        }
                        // A warning dot when the source isn't healthy.
                        if (source?.health != null && source.health != "ok") {
                            // Drawn for any health value other than "ok"; a null health draws
                            // nothing.
                            Box(Modifier.size(7.dp).background(Look.warn, CircleShape))
                        }
                    }
                }
                // Connect and manage live in one place.
                Row(
                    Modifier.padding(top = 4.dp)
                        .press {
                            // On return the connect page pops itself and bumps `round`, so newly
                            // connected sources load at once.
                            PageStack.push("Calendar") {
                                CalendarConnectPage(b) { PageStack.back(); round++ }
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SF("plus", 11f, Look.ink2)
                    T("Add or manage calendars", Look.inter(12.5f, W.Medium), Look.ink2)
                }
            }
            // One retired source shouldn't read as the whole calendar being
            // gone — say which didn't answer.
            week?.problems?.forEach { (src, _) ->
                T("${BoxCalendar.name(src)} didn't answer", Look.inter(12f), Look.ink2)
            }
        }

        // Divider between sidebar and date column.
        Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule))

        // — Date column.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Eyebrow(b.name)
                    T(title, Look.inter(26f, W.Black, -0.7f), Look.ink, maxLines = 1)
                }
                // Failure shown where it happened, not in red on every open.
                note?.let { T(it, Look.inter(12.5f, W.Medium), Look.bad, modifier = Modifier.widthIn(max = 280.dp), maxLines = 2) }

                // Mode switch.
                Row(
                    Modifier.background(Look.rule, RoundedCornerShape(9.dp))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Switching mode keeps the anchor; `days` and the title are rebuilt from it.
                    CalMode.entries.forEach { m ->
                        val on = mode == m
                        Box(
                            Modifier.height(28.dp)
                                .background(if (on) Look.sheet else Color.Transparent, RoundedCornerShape(7.dp))
                                .press { mode = m }.padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) { T(m.title, Look.inter(13f, if (on) W.Semibold else W.Medium), if (on) Look.ink else Look.ink2) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Steps back one day, week or month, following the current mode.
                    Box(Modifier.size(28.dp).press { step(-1L) }, contentAlignment = Alignment.Center) { SF("chevron.left", 12f, Look.ink2) }
                    // Jumps the anchor back to today, keeping the mode.
                    Box(
                        Modifier.height(28.dp).background(Look.rule, RoundedCornerShape(7.dp)).press { anchor = LocalDate.now() }.padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { T("Today", Look.inter(13f, W.Semibold), Look.ink) }
                    Box(Modifier.size(28.dp).press { step(1L) }, contentAlignment = Alignment.Center) { SF("chevron.right", 12f, Look.ink2) }
                }

                // press is given false when no source is writable, so the button is inert as well
                // as greyed.
                Box(
                    Modifier.size(30.dp, 28.dp)
                        .background(if (writable.isEmpty()) Look.rule else Look.accent, RoundedCornerShape(7.dp))
                        .press(writable.isNotEmpty()) { startNew(null) },
                    contentAlignment = Alignment.Center,
                ) { SF("plus", 13f, if (writable.isEmpty()) Look.ink3 else Look.onAccent) }
            }
            BHairline()

            // Body.
            val g = got
            // Null only before the first answer for this business arrives.
            if (g == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { T("Asking your box…", Look.inter(14f), Look.ink3) }
            } else if (g.isFailure) {
                // Asking failed — offer to ask again, never an empty calendar.
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Falls back to an empty line when the failure carries no message.
                    T(g.exceptionOrNull()?.message ?: "", Look.inter(14f), Look.ink2)
                    // Only bumps `round`; `got` keeps the failure until the new answer lands.
                    PillButton("Try again", "arrow.clockwise") { round++ }
                }
            } else {
                val w = g.getOrThrow()
                // The empty state appears only with no connected source and no events. A connected
                // but empty calendar still shows its grid.
                if (w.sources.none { it.connected } && w.events.isEmpty()) {
                    // Nothing connected and nothing to show: offer to connect, in place.
                    Column(Modifier.padding(40.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        PageSentence("Bring every calendar into one place.")
                        T(
                            "Connect Apple, Google or Outlook calendars. Everything shows here together, and you can add, move or cancel events from Vantage.",
                            Look.inter(15f), Look.ink2, modifier = Modifier.widthIn(max = 560.dp),
                        )
                        Row {
                            PillButton("Connect a calendar", "plus", true, true) {
                                PageStack.push("Calendar") {
                                    CalendarConnectPage(b) { PageStack.back(); round++ }
                                }
                            }
                        }
                    }
                } else if (mode == CalMode.Month) {
                    // Pressing a day's number switches to Day view on that date. The Open panel's
                    // key marks the selected event.
                    MonthGrid(
                        days, anchor, shown, (panel as? CalPanel.Open)?.key,
                        { panel = CalPanel.Open(it.key) },
                        { anchor = it; mode = CalMode.Day },
                    )
                } else {
                    // Arguments in turn: visible days, unhidden events, selected key, whether
                    // creating is allowed, then open, create at a time, create an all-day event
                    // starting and ending at that day's start, and drag to move.
                    TimeGrid(
                        days, shown, (panel as? CalPanel.Open)?.key, writable.isNotEmpty(),
                        { panel = CalPanel.Open(it.key) },
                        { startNew(it) },
                        { d -> panel = CalPanel.New(d.atStartOfDay(), d.atStartOfDay(), true) },
                        ::move,
                    )
                }
            }
        }

        // — Detail / create panel.
        panel?.let { p ->
            Box(Modifier.width(1.dp).fillMaxHeight().background(Look.rule))
            // A new panel value rebuilds the side panel from scratch, dropping any draft state
            // held inside it.
            key(p) {
                // Gets all events, not just the shown ones, so an open event stays findable after
                // its source is hidden.
                CalendarSidePanel(
                    p,
                    events,
                    writable,
                    Modifier.width((330 * s).dp).fillMaxHeight(),
                    { panel = null },
                    { reload() },
                )
            }
        }
    }
}
