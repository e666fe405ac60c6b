package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.PillButton
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope

private fun tablesPageRoute(b: Business, moment: ZonedDateTime, round: MutableState<Int>, r: TRoute) {
    val back = "Tables"
    go(b, r, back, moment) { round.value++ }
}

// Rounds to the nearest half unit.
private fun roundToHalf(v: Float): Double = Math.round(v * 2.0) / 2.0

/**
 * In edit mode, lets the item [key] be dragged: on release the dragged position is clamped to
 * the plan, snapped to half units and handed to [move]. Outside edit mode this is a plain
 * [Modifier].
 */
private fun dragModifier(
    editing: Boolean, p: Tables.Plan,
    dragging: MutableState<String?>, shift: MutableState<Offset>, uPx: Float,
    move: (String, Tables.Pos) -> Unit,
    key: String, from: Tables.Pos, w: Double, h: Double, corner: Boolean,
): Modifier = if (!editing) Modifier else Modifier.pointerInput(key, from, w, h, p) {
    // The shift is collected in pixels and divided by uPx on release. The result is rounded to
    // half units, so x 3.26 becomes 3.5.
    detectDragGestures(
        onDragStart = { dragging.value = key; shift.value = Offset.Zero },
        onDragEnd = {
            var x = from.x + shift.value.x / uPx
            var y = from.y + shift.value.y / uPx
            if (corner) { // the position is the top-left corner
                // The maxOf keeps the upper bound from falling below the lower one when the item
                // is larger than the plan, so coerceIn does not throw.
                x = x.coerceIn(0.0, maxOf(0.0, p.w - w))
                y = y.coerceIn(0.0, maxOf(0.0, p.h - h))
            } else { // the position is the centre
                // A centred item needs half its size clear of each edge. For example, w 4 on a
                // plan 10 wide keeps x within 2..8.
                x = x.coerceIn(w / 2, maxOf(w / 2, p.w - w / 2))
                y = y.coerceIn(h / 2, maxOf(h / 2, p.h - h / 2))
            }
            move(key, Tables.Pos(
                Math.round(x * 2) / 2.0, Math.round(y * 2) / 2.0))
            dragging.value = null; shift.value = Offset.Zero
        },
        onDragCancel = { dragging.value = null; shift.value = Offset.Zero },
    ) { change, amount -> change.consume(); shift.value += amount }
}

/** The on-screen rect of a feature, honouring edit-mode resize overrides. */
private fun featureRect(
    growing: MutableState<String>, p: Tables.Plan, grow: MutableState<Sides>, f: Tables.Feature,
): Rect {
    val r = Rect(f.x.toFloat(), f.y.toFloat(), (f.x + f.w).toFloat(), (f.y + f.h).toFloat())
    // The "f:" prefix keeps feature keys apart from table ids in the shared growing state.
    return if (growing.value == "f:${f.id}") grownRect(p, grow, r, 0.5) else r
}

/** The on-screen rect of a table, honouring edit-mode resize overrides. */
private fun tableRect(
    growing: MutableState<String>, p: Tables.Plan, grow: MutableState<Sides>, t: Tables.Table, at: Tables.Pos,
): Rect {
    val (w, h) = Tables.size(t)
    val r = Rect(
        (at.x - w / 2).toFloat(), (at.y - h / 2).toFloat(),
        (at.x + w / 2).toFloat(), (at.y + h / 2).toFloat(),
    )
    // Tables keep a span of 1 to 40 units, and features keep at least 0.5.
    return if (growing.value == t.id) grownRect(p, grow, r, 1.0, 40.0) else r
}

/**
 * Returns [r] with the pending side offsets in [grow] applied, kept inside the plan and
 * to a span between [least] and [most].
 */
private fun grownRect(p: Tables.Plan, grow: MutableState<Sides>, r: Rect, least: Double, most: Double = Double.MAX_VALUE): Rect {
    // Each edge is first clamped to the plan, and the span limits are applied after that.
    var left = maxOf(0.0, r.left + grow.value.left)
    var top = maxOf(0.0, r.top + grow.value.top)
    var right = minOf(p.w, r.right + grow.value.right)
    var bottom = minOf(p.h, r.bottom + grow.value.bottom)
    // Whichever side was dragged gives way and the opposite side stays put. With right 10, least 1
    // and a left drag to 9.8, left becomes 9, keeping a one-unit span.
    if (grow.value.left != 0.0) left = minOf(maxOf(left, right - most), right - least)
    else right = maxOf(minOf(right, left + most), left + least)
    if (grow.value.top != 0.0) top = minOf(maxOf(top, bottom - most), bottom - least)
    else bottom = maxOf(minOf(bottom, top + most), top + least)
    return Rect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
}

private fun tablePageOpenBooking(table: Tables.Table?, round: MutableState<Int>, b: Business, id: String) {
    open("Table ${table?.name ?: ""}", { round.value++ }) { BookingPage(b, id) }
}

@Composable
private fun bookingAct(
    scope: CoroutineScope, bk: Tables.Booking, working: MutableState<String>,
    problem: MutableState<String>, round: MutableState<Int>,
    title: String, icon: String, verb: String, on: Boolean = false,
) = PillButton(
    title, icon, on = on,
    onClick = remember(title, scope, bk, verb) {
        { bookingActAction(title, scope, working, bk, verb, problem, round) }
    },
)
