/*
 * Composables for the table screens: drawing a floor-plan feature, a day's booking timeline, the
 * walk-in form and the card for moving a booking. State lives in remembered MutableState holders
 * that are handed down to child composables or suspend helpers, so they can write results back;
 * for example, the timeline grid gets the date and reload-counter holders. Loading and saving run
 * in coroutines (LaunchedEffect, or a remembered scope on a tap), and they report through the same
 * holders. The UI then recomposes from those values.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import au.ixterio.vantage.ui.PillButton
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import kotlin.math.max
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Draws one feature box: its fill, border, and the upper-cased label, rotated when tall.
@Composable
internal fun FeatureBox(f: Tables.Feature, unit: Float, chosen: Boolean) {
    // A feature counts as tall when its height exceeds 1.6 times its width; for example w=2, h=4
    // gives 4 > 3.2, so the label is rotated.
    val tall = f.h > f.w * 1.6
    // An empty label falls back to the stock words for the feature's kind, and either way the text
    // is shown upper-cased.
    val words = (f.label.ifEmpty { Tables.featureWords(f.kind) }).uppercase()
    val good = Look.good
    // Styling is picked by kind, and the selection border comes after it in the chain, so a chosen
    // feature keeps its kind styling plus the accent outline.
    Box(
        Modifier
            .fillMaxSize()
            .then(
                when (f.kind) {
                    "entrance" -> Modifier
                        .background(good.copy(alpha = 0.16f), RoundedCornerShape(4.dp))
                        .drawBehind(
                            remember(good) {
                                // Dashed outline around the entrance
                                val drawDashedOutline: DrawScope.() -> Unit = {
                                    drawRoundRect(
                                        color = good.copy(alpha = 0.6f),
                                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                                        style = Stroke(
                                            width = 1.5.dp.toPx(),
                                            pathEffect = PathEffect.dashPathEffect(
                                                floatArrayOf(5.dp.toPx(), 4.dp.toPx())
                                            ),
                                        ),
                                    )
                                }
                                // The lambda is returned from remember keyed on the colour, so
                                // drawBehind gets the same instance until Look.good changes.
                                drawDashedOutline
                            }
                        )
                    "window" -> Modifier.background(Look.accent2.copy(alpha = 0.28f), RoundedCornerShape(3.dp))
                    "wall" -> Modifier.background(Look.ink2.copy(alpha = 0.7f), RoundedCornerShape(2.dp))
                    "label" -> Modifier
                    else -> Modifier
                        .background(Look.rule, RoundedCornerShape((unit * 0.25f).dp))
                        .border(1.dp, Look.rule2, RoundedCornerShape((unit * 0.25f).dp))
                }
            )
            .then(if (chosen) Modifier.border(2.5.dp, Look.accent, RoundedCornerShape(4.dp)) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Walls are drawn as plain bars with no text.
        if (f.kind != "wall") {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val textColor = when (f.kind) {
                    "entrance" -> Look.good
                    "window" -> Look.accent2
                    else -> Look.ink3
                }
                // Font size is unit × 0.30, at least 8.5 and at most 12; unit 20 gives 6 and is
                // raised to 8.5, unit 50 gives 15 and is capped at 12.
                val style = Look.inter(
                    max(8.5f, unit * 0.30f).coerceAtMost(12f),
                    W.Bold,
                    letterSpacingEm = 1.2f
                )
                // requiredSize swaps the box's width and height before the -90° rotation, so the
                // single line of text runs along the long side of a tall feature.
                if (tall) {
                    Box(
                        Modifier
                            .requiredSize(maxHeight, maxWidth)
                            .rotate(-90f),
                        contentAlignment = Alignment.Center,
                    ) { T(words, style, textColor, maxLines = 1, softWrap = false) }
                } else {
                    T(words, style, textColor, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}

// The day timeline page keeps the chosen date, the loaded day and any problem in state and
// lays out the date stepper and the booking timeline.
@Composable
internal fun DayTimelinePage(b: Business, from: ZonedDateTime) {
    // The date is held as a state object rather than only a delegate, so DayTimelinePage can pass
    // it to DayTimelineGrid, which can change it.
    val startState = remember { mutableStateOf(from) }
    var start by startState
    var got by remember { mutableStateOf<Tables.Day?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // A counter whose only job is to re-trigger loading; bumping it through roundState refetches
    // the same day.
    val roundState = remember { mutableStateOf(0) }
    var round by roundState
    // Keyed on the formatted date rather than the full timestamp, so a change of time within the
    // same date does not refetch. A failure sets the message but keeps the last loaded day on
    // screen.
    LaunchedEffect(Tables.ymd(start), round) {
        Tables.day(start)
            .onSuccess { got = it; problem = null }
            .onFailure { problem = it.message }
    }
    TPage(b) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Day", Look.inter(30f, W.Black, (-0.9f)), Look.ink)
            Spacer(Modifier.weight(1f))
            TStepper(Tables.dayWords(start), { start = start.minusDays(1) },
                { start = start.plusDays(1) })
        }
        problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        // Until the first load succeeds, only the header and any error are shown.
        val day = got ?: return@TPage
        // Opening hours of the day, else the span covered by its bookings.
        val span = Tables.open(start, day.hours)
            ?: (if (day.bookings.isEmpty()) null
            else Tables.start(day.bookings.first()) to Tables.end(day.bookings.last()))
        // The span is null only when there are no opening hours and no bookings, and the page then
        // says the day is closed.
        if (span == null) {
            T("Closed that day.", Look.inter(14f), Look.ink3)
            return@TPage
        }
        val (a, z) = span
        // Span length in seconds, at least 1 so later division never hits zero; 09:00 to 17:00
        // gives 28800.
        val total = kotlin.math.max(1L, java.time.Duration.between(a, z).seconds).toDouble()
        // Hour marks step from the start while not past the end; 09:00 to 17:00 gives nine marks
        // including 17:00, and 09:30 to 11:00 gives 09:30 and 10:30.
        val hours = generateSequence(a) { it.plusHours(1) }.takeWhile { !it.isAfter(z) }.toList()
        val rows = day.settings.tables.size
        val nowTick = rememberTick(30)
        BCard(18f) {
            // Height grows with the table count, 44 per row plus 30; five tables give 250 before
            // sdp scaling.
            BoxWithConstraints(Modifier.fillMaxWidth().height(sdp(rows * 44f + 30f))) {
                DayTimelineGrid(rows, hours, nowTick, day, a, total, startState, b, roundState)
            }
        }
    }
}

// The walk-in screen for a table. Its UI state lives in remembered holders, which
// are handed to the page content shown inside the shared TPage layout.
@Composable
internal fun WalkInPage(b: Business, table: String?) {
    // A new walk-in starts at a party of two, with an empty name and no error, seating or save in
    // progress.
    val partySize = remember { mutableStateOf(2) }
    val guestName = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf<String?>(null) }
    val seatTable = remember { mutableStateOf<Tables.Booking?>(null) }
    val saving = remember { mutableStateOf(false) }
    // This scope belongs to the composition; the Seat button uses it to launch walkIn.
    val scope = rememberCoroutineScope()
    TPage(b, 20f) {
        walkInPageLambda15(table, seatTable, scope, partySize, guestName, saving, showError)
    }
}

// Body of the card that lets the user move a booking to another day and time.
@Composable
internal fun ColumnScope.moveBookingContent(scope: CoroutineScope, booking: Tables.Booking, done: () -> Unit,
                                          day: MutableState<ZonedDateTime>, times: MutableState<Tables.Times?>,
                                          saving: MutableState<Boolean>, problem: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(12f)), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Label("Move to")
            // The step lambdas are remembered without keys; that works because each one reads the
            // day holder's current value when tapped.
            TStepper(Tables.dayWords(moveBookingDay(day)),
                remember { { setMoveBookingDay(day, moveBookingDay(day).minusDays(1)) } },
                remember { { setMoveBookingDay(day, moveBookingDay(day).plusDays(1)) } })
        }
        val times_ = moveBookingTimes(times)
        // Tapping a free time hands it to launchMove along with the saving and problem holders,
        // which report the outcome.
        TimeChips(times_, null,
            remember(scope, booking, done) { { t: Tables.FreeTime -> launchMove(scope, saving, booking, done, problem, t) } })
        // Error text shows only when moveBookingProblem returns a value.
        moveBookingProblem(problem)?.let { T(it, Look.inter(12.5f, W.Medium), Look.bad) }
        // The spinner shows while the saving holder reports true.
        if (moveBookingSaving(saving)) Spinner()
    }
}

// The walk-in form: party size, an optional name and "Seat them"; once seated, the table and
// until when it is held.
@Composable
private fun ColumnScope.walkInPageLambda15(
    table: String?,
    seatTable: MutableState<Tables.Booking?>,
    scope: CoroutineScope,
    partySize: MutableState<Int>,
    guestName: MutableState<String>,
    saving: MutableState<Boolean>,
    showError: MutableState<String?>,
) {
    // The first character of the table id is dropped for display, so "T4" reads as table 4.
    T(if (table != null) "Walk-in at table ${table.drop(1)}" else "Walk-in",
        Look.inter(30f, W.Black, -0.9f), Look.ink)
    // Once a booking is stored in seatTable, the form is replaced by the confirmation.
    val s = seatTable.value
    if (s != null) BCard(22f) {
        // Lists every assigned table joined with " + ", uses "guest" only for a party of one, and
        // shows the booking's end time.
        T("Seated at table ${s.tables.joinToString(" + ") { it.drop(1) }}: ${s.size} ${if (s.size == 1) "guest" else "guests"}, until about ${Tables.clock(Tables.end(s))}.", Look.inter(17f, W.Semibold), Look.ink)
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.Bottom) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Label("How many")
                // The party size can only be set between 1 and 60.
                TCount(partySize.value, 1..60) { partySize.value = it }
            }
            TField("Name (optional)", guestName.value, "Walk-in", 220f) { guestName.value = it }
            // The button is disabled while saving, so a second tap cannot launch another walkIn
            // while one is running.
            PillButton(if (saving.value) "Seating…" else "Seat them", "chair.lounge.fill", enabled = !saving.value, prominent = true) {
                // Saving is set and the old error cleared before the coroutine starts; walkIn gets
                // the holders to write the seated booking or an error.
                saving.value = true
                showError.value = null
                scope.launch { walkIn(table, partySize, guestName, seatTable, showError, saving) }
            }
        }
        showError.value?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
    }
}
