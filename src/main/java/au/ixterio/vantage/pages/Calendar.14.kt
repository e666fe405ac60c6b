package au.ixterio.vantage.pages

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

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
    // Each day gets an equal share of the width after the gutter. This needs days to be non-empty,
    // or col is not finite.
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
            // The label width (gutter - 8) plus the 8 dp spacer equals the gutter, so the all-day
            // cells line up with the header.
            T("all-day", Look.inter(10.5f, W.Medium), color = Look.ink3, modifier = Modifier.width((gutter - 8).dp).padding(top = 5.dp), align = TextAlign.End)
            Spacer(Modifier.width(8.dp))
            days.forEachIndexed { i, d ->
                Column(Modifier.width((col - if (i == 0) 8f else 0f).dp).padding(horizontal = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    allDay.filter { covers(it, d) }.forEach { e ->
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = 20.dp).background(BoxCalendar.colour(e.source).copy(alpha = if (selected == e.key) 1f else 0.85f), RoundedCornerShape(4.dp))
                                .pointerHoverIcon(PointerIcon.Hand).press { open(e) }.padding(horizontal = 6.dp),
                            contentAlignment = Alignment.CenterStart
                        ) { T(e.title, Look.inter(11.5f, W.Semibold), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
                    }
                    // The empty strip under the all-day events is the tap target for adding an
                    // all-day event, and only when canAdd.
                    Box(Modifier.fillMaxWidth().height(18.dp).then(if (canAdd) Modifier.press { addAllDay(d) } else Modifier))
                }
            }
        }
        BHairline()

        Box(Modifier.fillMaxSize().verticalScroll(scroll)) {
            // The total height is 24 hour rows plus the 10 dp top padding.
            Box(Modifier.fillMaxWidth().height((24 * hour + 10).dp).padding(top = 10.dp)) {
                Column {
                    (0 until 24).forEach { h ->
                        Row(Modifier.height(hour.dp)) {
                            // Midnight has no label, and hours 13 to 23 read as 1 pm to 11 pm.
                            T(if (h == 0) "" else if (h == 12) "Noon" else if (h > 12) "${h - 12} pm" else "$h am",
                                Look.inter(10.5f, W.Medium), color = Look.ink3, align = TextAlign.End, modifier = Modifier.width((gutter - 8).dp).offset(y = (-7).dp))
                            Spacer(Modifier.width(8.dp))
                            Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
                        }
                    }
                }
                days.forEachIndexed { i, d ->
                    Box(
                        Modifier.offset(x = (gutter + i * col).dp).width(col.dp).fillMaxHeight().background(
                            if (d == today && days.size > 1) Look.accent.copy(alpha = 0.03f) else Color.Transparent
                        )
                            .onPointerEvent(PointerEventType.Move) { pe ->
                                if (canAdd) {
                                    val ch = pe.changes.first()
                                    // Pointer y is in pixels, so it is divided by density to get
                                    // dp. At density 2, y = 200 gives 100 dp, less 5 gives 95.
                                    // With hour = 60 that is 95 minutes, which snaps to the
                                    // 90-minute slot (1:30 am).
                                    val m = (((ch.position.y / density) - 5f) / (hour / 60f) / 15f).roundToInt() * 15
                                    val nh = hoverSlot.value
                                    // Hover state is written only when the slot changes, so moving
                                    // within one slot does not recompose. The stored minute is
                                    // clamped so the last slot starts at 23:45.
                                    if (nh == null || nh.first != i || nh.second != m) hoverSlot.value = i to m.coerceIn(0, 23 * 60 + 45)
                                }
                            }
                            .onPointerEvent(PointerEventType.Exit) {
                                // The slot is cleared only if it still belongs to this column, so
                                // a slot already recorded by the next column survives this
                                // column's exit.
                                if (hoverSlot.value?.first == i) hoverSlot.value = null
                            }
                            .pointerInput(d, canAdd) {
                                if (canAdd) detectTapGestures { p ->
                                    val m = ((((p.y / density) - 5f) / (hour / 60f) / 15f).roundToInt() * 15).coerceIn(0, 23 * 60 + 45)
                                    // For example, m = 570 becomes 9:30 on day d.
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
                    // The preview is hidden while dragging or hovering an event. The index check
                    // drops a slot left over after days shrank.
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
                        // An event with no end is drawn one hour long.
                        val b = BoxCalendar.instant(e.end) ?: a.plusHours(1)
                        // Minutes from the start of d in the event's own zone. 9:30 with hour = 60
                        // gives top = 570 dp.
                        val top = ChronoUnit.MINUTES.between(d.atStartOfDay(a.zone), a) / 60f * hour
                        // The height is at least 20 dp. The 2 dp cut leaves a gap between
                        // back-to-back events.
                        val height = maxOf(20f, ChronoUnit.MINUTES.between(a, b) / 60f * hour - 2f)
                        // Lane index and lane count. An event missing from the lanes result takes
                        // the full column width.
                        val (lane, of) = ln[e.key] ?: (0 to 1)
                        // For example, col = 200 with 2 lanes gives w = 97 dp each.
                        val w = (col - 6f) / of
                        val c = BoxCalendar.colour(e.source)
                        val on = selected == e.key

                        // Only changeable events from these sources can be dragged
                        val movable = e.canChange && e.source in setOf("icloud", "googlecalendar", "outlook")
                        val dr = drag.value?.takeIf { it.first == e.key }

                        val pointerMods = if (movable) {
                            Modifier.pointerInput(e.key, col, "drag") {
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
                                            // Drag offsets are in dp, so a horizontal shift of 230
                                            // with col = 200 rounds to 1 day, and a vertical shift
                                            // of 50 with hour = 60 is 50 minutes, which snaps to
                                            // 45.
                                            val dayShift = (cur.second / col).roundToInt()
                                            val minutes = (cur.third / hour * 60f / 15f).roundToInt() * 15
                                            // A drag that rounds to no day and no quarter-hour
                                            // calls nothing, so small jitters leave the event
                                            // where it was.
                                            if (dayShift != 0 || minutes != 0) {
                                                // The new start is measured from the event's
                                                // original start a, not from where the pointer
                                                // ended.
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
                                    // Tap and drag share this box. A tap opens the event only when
                                    // the pointer did not move into a drag.
                                    detectTapGestures(onTap = { open(e) })
                                }
                                .then(pointerMods)
                        ) {
                            Box(Modifier.padding(vertical = 2.dp).width(3.dp).fillMaxHeight().background(c, RoundedCornerShape(2.dp)))
                            Column(Modifier.padding(start = 8.dp, end = 4.dp, top = 3.dp)) {
                                // Taller blocks wrap the title to 3 lines. Blocks over 34 dp also
                                // get a time and place line.
                                T(e.title, Look.inter(11.5f, W.Semibold), color = if (on) Color.White else Look.ink, maxLines = if (height > 42f) 3 else 1,
                                    overflow = TextOverflow.Ellipsis, softWrap = height > 42f)
                                if (height > 34f) T(BoxCalendar.time(a) + (e.where?.let { " · $it" } ?: ""), Look.inter(10.5f),
                                    color = if (on) Color.White.copy(alpha = 0.85f) else Look.ink2, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, softWrap = false)
                            }
                        }
                    }
                }
                val nowIdx = days.indexOf(today)
                if (nowIdx >= 0) {
                    val now = LocalTime.now()
                    // The current time uses the device's default zone, while events use their own
                    // zone.
                    val y = (now.hour * 60 + now.minute) / 60f * hour
                    // The offsets of 1 and 4.5 centre the 2 dp line and the 9 dp dot on y and on
                    // the column's left edge.
                    Box(Modifier.offset((gutter + nowIdx * col).dp, (y - 1).dp).width(col.dp).height(2.dp).background(Look.bad))
                    Box(Modifier.offset((gutter + nowIdx * col - 4.5f).dp, (y - 4.5f).dp).size(9.dp).background(Look.bad, CircleShape))
                }
            }
        }
    }
}
