/*
 * Builds the Compose pieces of a table-booking screen: a page scaffold, labelled text fields, a
 * bounded number stepper, a wrap of free-time chips and a month calendar. None of these pieces
 * keeps state of its own. The value shown arrives as a parameter and each tap leaves through a
 * callback, so the caller must store the new value and recompose before the change appears.
 * TimeChips and MonthCalendar use the Tables helpers clock, tonight and ymd to format times and
 * compare days. HlBox gives the field, stepper and calendar their shared outlined frame.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Heading text drawn uppercased in small extra-bold ink3 type; TField uses it above each input.
 */
@Composable
private fun Label(text: String) {
    T(
        text.uppercase(),
        Look.inter(11.5f, W.ExtraBold, 1.4f),
        Look.ink3
    )
}

/**
 * Labelled input whose text is drawn by T from value, with the placeholder in ink3 while value is
 * empty and ink otherwise. FieldEntry sits in the same Box to take typing and reports edits
 * through onChange, so the visible text changes only once the caller passes the edited string back
 * as value.
 */
@Composable
private fun TField(label: String, value: String, placeholder: String, width: Float, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Label(label)
        HlBox(width) {
            Box(
                modifier = Modifier.padding(18.sdp, 15.sdp).fillMaxWidth(),
                contentAlignment = Alignment.CenterStart
            ) {
                T(
                    value.ifEmpty { placeholder },
                    Look.inter(17.0f),
                    if (value.isEmpty()) Look.ink3 else Look.ink
                )
                FieldEntry(value, onChange, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun TCount(value: Int, range: IntRange, onChange: (Int) -> Unit) {
    HlBox {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.sdp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Minus is enabled only while value is above range.first. With range 1..12 and value
            // 1, it is dimmed to 0.5 and ignores taps. A value already outside range is shown as
            // is, not clamped.
            val enabled = value > range.first
            Column(
                modifier = Modifier.clickable(enabled = enabled) { onChange(value - 1) }.alpha(
                    if (enabled) 1.0f else 0.5f
                ).padding(14.sdp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Symbol("minus", Look.ink, 16.0f)
            }
            T(
                value.toString(),
                Look.ik(28.sp, false, -0.5).fig(),
                Look.ink,
                TextAlign.Center,
                Modifier.weight(1.0f)
            )
            // Plus is enabled only while value is below range.last, so taps never push a value
            // that starts inside range out of it.
            val enabled1 = value < range.last
            Column(
                modifier = Modifier.clickable(enabled = enabled1) { onChange(value + 1) }.alpha(
                    if (enabled1) 1.0f else 0.5f
                ).padding(14.sdp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Symbol("plus", Look.ink, 16.0f)
            }
        }
    }
}

/**
 * Full-screen scaffold that draws the top bar and then a scrolling, centred column that takes the
 * rest of the height through weight(1f) and hosts the caller's content.
 */
@Composable
private fun TPage(business: Business, width: Float, content: @Composable ColumnScope.() -> Unit) {
    val templates = LocalRoles.currentOrNull
    val modifier = Modifier.fillMaxSize().background(Look.bg2)
    Column(
        modifier = Modifier.fillMaxSize().background(Look.bg2),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Modules come from LocalRoles when a value is provided, and are null otherwise. The tab
        // "Tables" is marked selected, onSelect does nothing, and signedIn is passed empty.
        TopBar(business = business, modules = templates?.modules, selected = "Tables", onSelect = {}, signedIn = "")
        Box(
            modifier = Modifier.fillMaxWidth().weight(1.0f),
            contentAlignment = Alignment.TopCenter
        ) {
            // pageFrame(width) limits the column before it fills and scrolls, and the caller's
            // children are spaced 18 sdp apart.
            Column(
                modifier = Modifier.pageFrame(width).fillMaxWidth().verticalScroll(rememberScrollState()).padding(18.dp, 24.dp, 18.dp, 30.dp),
                verticalArrangement = Arrangement.spacedBy(sdp(18.0f)),
                content = content
            )
        }
    }
}

/**
 * Shows one of three states: null times means the lookup is still running, an empty free list
 * gives a try-another-day hint, and otherwise one chip per free time.
 */
@Composable
private fun TimeChips(times: Tables.Times?, selected: String?, onPick: (Tables.FreeTime) -> Unit) {
    if (times == null) {
        T("Checking times\u2026", Look.inter(15.0f), Look.ink3)
    } else {
        val free = times.free
        if (free.isEmpty()) {
            T("Nothing free that evening at this size. Try another day.", Look.inter(15.0f), Look.ink3)
        } else {
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(8.0f)), verticalArrangement = Arrangement.spacedBy(sdp(8.0f))) {
                free.forEach { a: Tables.FreeTime ->
                    val sel = selected == a.at
                    Box(modifier = Modifier.clip(Look.pill).background(if (sel) Look.ink else Look.surface).border(1.sdp, Look.hl, Look.pill).clickable { onPick(a) }.padding(14.sdp, 8.sdp)) {
                        // a.at must parse as an ISO offset date-time, or DateTimeFormatter.parse
                        // throws DateTimeParseException during composition.
                        T(Tables.clock(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(a.at)), Look.inter(14.0f, W.Bold, 0.0f), if (sel) Look.bg else Look.ink)
                    }
                }
            }
        }
    }
}

/**
 * Monday-first month grid for picking a day. Navigation runs from the current month up to six
 * months ahead, and days before Tables.tonight() are dimmed and cannot be tapped.
 */
@Composable
private fun MonthCalendar(day: ZonedDateTime, onPick: (ZonedDateTime) -> Unit) {
    val today = Tables.tonight()
    val monthStart = day.withDayOfMonth(1)
    val total = YearMonth.from(monthStart).lengthOfMonth()
    // DayOfWeek.ordinal counts Monday as 0 through Sunday as 6, which matches the Mon-first
    // header. A month that begins on a Wednesday therefore gets 2 leading blank cells.
    val blanks = monthStart.dayOfWeek.ordinal
    val weekdays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    HlBox {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.sdp),
            verticalArrangement = Arrangement.spacedBy(sdp(8.0f))
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // Going back is allowed only while the shown month starts after the current
                // month's first day. Both values are ZonedDateTime, so their times of day also
                // take part in the comparison. A tap passes the first of the previous month, so
                // the selected day becomes the 1st.
                val enabled = monthStart.isAfter(today.withDayOfMonth(1))
                Column(
                    modifier = Modifier
                        .clickable(enabled = enabled) { onPick(monthStart.minusMonths(1L)) }
                        .alpha(if (enabled) 1.0f else 0.45f)
                        .padding(8.sdp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Symbol("chevron.left", Look.ink, 14.0f)
                }
                T(
                    day.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                    Look.inter(14.0f, W.Bold, 0.3f),
                    Look.ink,
                    TextAlign.Center,
                    Modifier.weight(1.0f).padding(top = 7.dp)
                )
                // Going forward stays enabled up to five months past the current month. From
                // January you can reach June and still step to July, and at July the button is
                // disabled.
                val enabled1 = !monthStart.isAfter(today.withDayOfMonth(1).plusMonths(5L))
                Column(
                    modifier = Modifier
                        .clickable(enabled = enabled1) { onPick(monthStart.plusMonths(1L)) }
                        .alpha(if (enabled1) 1.0f else 0.45f)
                        .padding(8.sdp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Symbol("chevron.right", Look.ink, 14.0f)
                }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                weekdays.forEach { d: String ->
                    T(
                        d,
                        Look.inter(11.0f, W.Bold, 0.0f),
                        Look.ink3,
                        TextAlign.Center,
                        Modifier.weight(1.0f).padding(bottom = 4.dp)
                    )
                }
            }
            // (blanks + total + 6) / 7 rounds the cell count up to whole weeks. With 5 blanks and
            // 31 days, 42 / 7 gives 6 rows. With 0 blanks and 28 days, 34 / 7 gives 4 rows.
            for (row in 0 until (blanks + total + 6) / 7) {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp)) {
                    for (col in 0..6) {
                        // Converts the grid position to a day number. With 2 blanks, row 0 col 2
                        // gives 1. Cells below 1 or above total become empty boxes of the same
                        // height so the columns stay aligned.
                        val n = (row * 7 + col + 1) - blanks
                        if (n < 1 || n > total) {
                            Box(modifier = Modifier.weight(1.0f).height(sdp(38.0f)))
                        } else {
                            val date = monthStart.withDayOfMonth(n)
                            // today.withDayOfMonth(today.dayOfMonth) is tonight itself, so isPast
                            // compares the full date-time of each cell with Tables.tonight(). Past
                            // cells drop to 0.3 alpha and ignore taps.
                            val isPast = date.isBefore(today.withDayOfMonth(today.dayOfMonth))
                            val isToday = date.toLocalDate() == today.toLocalDate()
                            // Selection is compared through Tables.ymd, not through the
                            // ZonedDateTime values themselves.
                            val sel = Tables.ymd(date) == Tables.ymd(day)
                            val modifier = Modifier.weight(1.0f).height(sdp(38.0f)).padding(2.dp).clip(Look.pill)
                                .background(if (sel) Look.ink else Color.Transparent)
                            Column(
                                modifier = modifier.alpha(if (isPast) 0.3f else (if (sel) 1.0f else 0.9f)).clickable(
                                    enabled = !isPast
                                ) { onPick(date) },
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The selected day is drawn in bg on the ink pill, today in ink
                                // with its own ik style, and other days in ink2.
                                T(
                                    n.toString(),
                                    Look.ik(16.sp, isToday, if (isToday) (-0.5).sp else 0.sp).fig(),
                                    if (sel) Look.bg
                                    else (if (isToday) Look.ink
                                    else Look.ink2),
                                    TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
