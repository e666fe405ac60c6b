/*
 * Draws a vertically scrolling 24-hour grid with one column per day and places timed events on it
 * as blocks. Header taps and hour-cell taps call addAllDay and add when canAdd is set, and event
 * taps call open. Hover and drag state live in remembered values shared by every cell and block,
 * so each pointer handler only writes them and recomposition redraws the highlight or the drop
 * preview. Each event block is placed by its day column, its time of day and its overlap lane, and
 * lanes are computed once per composition from lanes.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.ui.s
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

// Lay timed events into overlap lanes.
// Returns event-key -> (lane, laneCount within its overlap group).
// Hour grid for one or more days: hour labels, clickable hour cells and the day's events.
@Composable
private fun TimeGrid(
    days: List<LocalDate>, events: List<BoxCalendar.Event>, selected: String,
    canAdd: Boolean,
    open: (BoxCalendar.Event) -> Unit,
    add: ((LocalDateTime) -> Unit)?,
    addAllDay: ((LocalDate) -> Unit)?,
    move: ((BoxCalendar.Event, LocalDateTime) -> Unit)?,
) {
    // hourPx is the dp height of one hour and scales with s, so every vertical position below is
    // an hour count multiplied by it.
    val hourPx = 50f * s
    // The gutter is a fixed dp width for hour labels, and day columns start after it.
    val gutter = 58f
    val today = LocalDate.now()
    // The density converts dp to pixels, because scrollTo takes pixels.
    val density = LocalDensity.current.density
    val scroll = rememberScrollState()
    // start scrolled to about 07:00
    LaunchedEffect(days.first()) {
        scroll.scrollTo(((7 * hourPx - 16f) * density).toInt())
    }
    var hoverSlot by remember { mutableStateOf<Pair<LocalDate, Int>?>(null) } // hovered day and hour
    var hoverEvent by remember { mutableStateOf<String?>(null) } // key of the hovered event
    // This holds the event being dragged and its prospective start; it is null when no drag is
    // active.
    var drag by remember { mutableStateOf<Pair<BoxCalendar.Event, LocalDateTime>?>(null) } // drop preview

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Columns share the width left after the gutter equally; days must be non-empty because
        // days.first() is read above.
        val colW = (maxWidth - gutter.dp) / days.size
        // All-day events are left out so they take no lane; the result is looked up by event key.
        val lanesOf = lanes(events.filter { !it.allDay })

        Column(Modifier.fillMaxSize()) {
            // day header; tap a day to add an all-day event
            Row(Modifier.fillMaxWidth()) {
                Spacer(Modifier.width(gutter.dp))
                days.forEach { d ->
                    Text(
                        d.format(DateTimeFormatter.ofPattern("EEE d")),
                        color = if (d == today) Color(0xFF0A84FF) else Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(colW).padding(vertical = 4.dp)
                            .then(if (canAdd) Modifier.clickable { addAllDay?.invoke(d) } else Modifier),
                    )
                }
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.08f))

            // weight(1f) gives the scroller the height left under the header, so the grid scrolls
            // while the header stays fixed.
            Box(Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll)) {
                // 24 * hourPx makes the inner box exactly one day tall, and every offset below
                // falls inside it.
                Box(Modifier.fillMaxWidth().height((24 * hourPx).dp)) {
                    // hour labels in the gutter
                    for (h in 0 until 24) {
                        Text(
                            when (h) {
                                // For example, h 0 gives "12a", 9 gives "9a", 12 gives "12p" and
                                // 15 gives "3p".
                                0 -> "12a"; in 1..11 -> "${h}a"; 12 -> "12p"
                                else -> "${h - 12}p"
                            },
                            color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp,
                            modifier = Modifier.offset(y = (h * hourPx).dp).width(gutter.dp).padding(end = 6.dp),
                        )
                    }

                    // hour cells: hovering marks the slot, clicking adds an event at that hour
                    days.forEachIndexed { ix, d ->
                        for (h in 0 until 24) {
                            val hovered = hoverSlot == (d to h)
                            // Each cell is placed absolutely by column index and hour, so the
                            // cells overlay the same box as the labels rather than flowing after
                            // them.
                            Box(
                                Modifier.offset(x = gutter.dp + colW * ix, y = (h * hourPx).dp)
                                    .size(colW, hourPx.dp)
                                    .background(if (hovered && canAdd) Color.White.copy(alpha = 0.06f) else Color.Transparent)
                                    .pointerInput(d, h) {
                                        awaitPointerEventScope {
                                            // The loop runs until the pointerInput coroutine is
                                            // cancelled, which happens when d or h change or the
                                            // cell leaves composition.
                                            while (true) {
                                                when (awaitPointerEvent().type) {
                                                    PointerEventType.Enter -> hoverSlot = d to h
                                                    // Exit clears the hover only if this cell still owns
                                                    // it, so an Enter from a neighbouring cell that
                                                    // arrives first is not wiped out.
                                                    PointerEventType.Exit -> if (hoverSlot == (d to h)) hoverSlot = null
                                                }
                                            }
                                        }
                                    }
                                    .then(if (canAdd) Modifier.clickable { add?.invoke(d.atTime(h, 0)) } else Modifier)
                            )
                        }
                    }

                    events.forEach { ev ->
                        if (ev.allDay) return@forEach
                        // Events whose start cannot be read as an instant are skipped.
                        val start = BoxCalendar.instant(ev.at) ?: return@forEach
                        // while dragging, the block shows at the drop time
                        val preview = drag?.takeIf { it.first.key == ev.key }?.second
                        val at = preview ?: start.toLocalDateTime()
                        // A block being dragged goes in the column of its drop day; otherwise it
                        // goes in the first visible day that covers accepts.
                        val ix = if (preview != null) days.indexOf(preview.toLocalDate())
                        else days.indexOfFirst { covers(ev, it) }
                        // For example, dragging past the last column gives -1, and the block
                        // vanishes until it is moved back or dropped.
                        if (ix < 0) return@forEach
                        // A missing end gives a one-hour block.
                        val end = BoxCalendar.instant(ev.end) ?: start.plusHours(1)
                        // For example, a 10-minute event is drawn 15 minutes tall, which is a
                        // quarter of hourPx.
                        val minutes = Duration.between(start, end).toMinutes().coerceAtLeast(15)
                        // For example, 09:30 is 34200 seconds, or 9.5 hours, so top is 9.5 *
                        // hourPx.
                        val top = (at.toLocalTime().toSecondOfDay() / 3600f) * hourPx
                        // An event absent from the map takes the full column as lane 0 of 1.
                        val (lane, laneCount) = lanesOf[ev.key] ?: (0 to 1)
                        // For example, lane 1 of 3 starts a third of colW in and is a third wide,
                        // less a 2 dp gap.
                        val laneW = colW / laneCount
                        val highlighted = ev.key == selected || ev.key == hoverEvent
                        // The offset accumulates raw drag pixels from the moment of pickup and is
                        // remembered per key. During a drag, the day shift rounds offset.x over
                        // the column width, while minutes round first and then snap toward zero to
                        // a multiple of 30: 44 gives 30, -44 gives -30, and 1.6 columns gives 2
                        // days. Both are always added to the original start, not to the preview.
                        // On drag end, move gets the last preview; a long-press without movement
                        // leaves drag null, so move is not called.
                        var offset by remember(ev.key) { mutableStateOf(Offset.Zero) }
                        // The box is placed by gutter, day column and lane, and its height comes
                        // from the duration.
                        Box(
                            Modifier.offset(x = gutter.dp + colW * ix + laneW * lane, y = top.dp)
                                .size((laneW - 2.dp).coerceAtLeast(0.dp), (minutes / 60f * hourPx).dp)
                                .background(
                                    Color(0xFF0A84FF).copy(alpha = if (highlighted) 1f else 0.8f),
                                    RoundedCornerShape(4.dp)
                                )
                                .pointerInput(ev.key) {
                                    awaitPointerEventScope {
                                        while (true) {
                                            when (awaitPointerEvent().type) {
                                                // The hovered key only feeds the highlight test,
                                                // next to the selected key.
                                                PointerEventType.Enter -> hoverEvent = ev.key
                                                PointerEventType.Exit -> if (hoverEvent == ev.key) hoverEvent = null
                                            }
                                        }
                                    }
                                }
                                .then(if (move != null) Modifier.pointerInput(ev.key) {
                                    // long-press to pick the event up; it moves by days and half-hours
                                    detectDragGesturesAfterLongPress(
                                        onDrag = { change, amount ->
                                            change.consume()
                                            offset += amount
                                            val dayShift = (offset.x / colW.toPx()).roundToInt()
                                            val mins = (offset.y / (hourPx.dp.toPx() / 60f)).roundToInt() / 30 * 30
                                            drag = ev to start.toLocalDateTime()
                                                .plusDays(dayShift.toLong()).plusMinutes(mins.toLong())
                                        },
                                        onDragEnd = {
                                            val target = drag
                                            offset = Offset.Zero; drag = null
                                            if (target != null) move(target.first, target.second)
                                        },
                                        onDragCancel = { offset = Offset.Zero; drag = null },
                                    )
                                } else Modifier)
                                .clickable { open(ev) }
                                .padding(2.dp)
                        ) {
                            // The summary is the block's only label; the time is shown by its
                            // position alone.
                            Text(ev.summary, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 3)
                        }
                    }
                }
            }
        }
    }
}
