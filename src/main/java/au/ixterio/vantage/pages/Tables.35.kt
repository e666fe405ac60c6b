package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.press
import java.time.ZonedDateTime
import kotlin.math.roundToInt

/**
 * The room with its features and tables laid over it. Editing adds the plan grid,
 * dragging, resize grips on the selection and a size readout while resizing.
 */
@Composable
private fun BoxWithConstraintsScope.FloorPlanBody(
    plan: Tables.Plan,
    tallest: Float?,
    settings: Tables.Settings,
    editing: Boolean,
    roomGrow: MutableState<Offset?>,
    heldU: MutableState<Float>,
    selected: String?,
    tap: (String) -> Unit,
    dragging: MutableState<String?>,
    shift: MutableState<Offset>,
    growing: MutableState<String?>,
    grow: MutableState<Offset>,
    move: (String, Offset) -> Unit,
    spots: Map<String, Tables.Spot>,
    next: Map<String, Tables.Booking>,
    now: ZonedDateTime,
    live: Boolean,
    resize: (String, Tables.Pos, Double, Double) -> Unit,
    resizeRoom: (Tables.Plan) -> Unit,
) {
    // Scale in dp per plan unit, the smaller of the width and height fits. With no height limit
    // only the width counts. For example, 360dp over 12 units and 400dp over 10 units gives 30.
    val fit = minOf(maxWidth.value / plan.w.toFloat(), (tallest ?: Float.MAX_VALUE) / plan.h.toFloat())
    val grown = roomGrow.value
    // The preview rounds to whole units and clamps width to 8–60 and depth to 6–40, the same rule
    // used when the room size is committed.
    val p = if (grown != null)
        Tables.Plan((plan.w + grown.x).roundToInt().toDouble().coerceIn(8.0, 60.0),
            (plan.h + grown.y).roundToInt().toDouble().coerceIn(6.0, 40.0))
    else plan
    // While the room is being resized, keep the held scale instead of refitting.
    val u = if (roomGrow.value != null) heldU.value else fit
    val uDp = u.dp
    val density = LocalDensity.current
    val uPx = with(density) { uDp.toPx() }
    val pos = Tables.positions(settings)
    val edgeColour = Look.ink2.copy(alpha = 0.55f)
    val gridColour = Look.rule
    val sheet = Look.sheet

    Box(
        Modifier
            .size(uDp * p.w.toFloat(), uDp * p.h.toFloat())
            .background(sheet, RoundedCornerShape(14.dp))
            .drawBehind {
                // The grid is drawn only at interior unit lines, starting at 1 and stopping below
                // the room size, so none falls on the border.
                if (editing) {
                    var x = 1.0
                    while (x < p.w) {
                        drawLine(gridColour, Offset((x * uPx).toFloat(), 0f),
                            Offset((x * uPx).toFloat(), size.height), strokeWidth = 0.6.dp.toPx())
                        x += 1.0
                    }
                    var y = 1.0
                    while (y < p.h) {
                        drawLine(gridColour, Offset(0f, (y * uPx).toFloat()),
                            Offset(size.width, (y * uPx).toFloat()), strokeWidth = 0.6.dp.toPx())
                        y += 1.0
                    }
                }
                // The stroke is centred on its path, so it is offset by half its width and shrunk
                // by its full width to keep the border inside the box.
                val corner = 14.dp.toPx(); val inset = 3.dp.toPx()
                drawRoundRect(
                    edgeColour,
                    topLeft = Offset(1.5.dp.toPx(), 1.5.dp.toPx()),
                    size = Size(size.width - inset, size.height - inset),
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = inset),
                )
            },
    ) {
        // Features under the tables, tap to select while editing.
        settings.features?.forEach { f ->
            val key = "f:${f.id}"
            // The drag shift is in pixels and applies only to the item being dragged. It is turned
            // into dp before being added to the dp offset.
            val dd = if (dragging.value == key) shift.value else Offset.Zero
            val ddDp = Offset(density.run { dd.x.toDp() }.value, density.run { dd.y.toDp() }.value)
            val r = featureRect(growing, p, grow, f)
            Box(
                Modifier
                    .offset((r.left * u + ddDp.x).dp, (r.top * u + ddDp.y).dp)
                    .size(((r.right - r.left) * u).dp, ((r.bottom - r.top) * u).dp)
                    .then(dragMod(editing, p, dragging, shift, uPx, move, key, Tables.Pos(f.x, f.y),
                        (r.right - r.left).toDouble(), (r.bottom - r.top).toDouble(), isFeature = true))
                    .then(if (editing) Modifier.press(onClick = { tap(key) }) else Modifier),
            ) { FeatureBox(f, u, selected = selected == key) }
        }

        settings.tables.forEach { t ->
            val at = pos[t.id] ?: Tables.Pos(p.w / 2, p.h / 2)
            val dd = if (dragging.value == t.id) shift.value else Offset.Zero
            val ddDp = Offset(density.run { dd.x.toDp() }.value, density.run { dd.y.toDp() }.value)
            val r = tableRect(growing, p, grow, t, at)
            Box(
                Modifier
                    .offset((r.left * u + ddDp.x).dp, (r.top * u + ddDp.y).dp)
                    .size(((r.right - r.left) * u).dp, ((r.bottom - r.top) * u).dp)
                    .then(dragMod(editing, p, dragging, shift, uPx, move, t.id, at,
                        (r.right - r.left).toDouble(), (r.bottom - r.top).toDouble(), isFeature = false))
                    .press(onClick = { tap(t.id) }),
            ) {
                PlanTable(
                    t = t,
                    spot = if (editing) null else spots[t.id] ?: Tables.Spot.Free,
                    booking = if (editing) null else next[t.id],
                    u = u,
                    now = now,
                    live = live,
                    selected = selected == t.id,
                )
            }
        }

        // Resize grips on the selected item (not while dragging).
        if (editing && dragging.value == null && selected != null) {
            val key = selected
            // Feature keys carry an "f:" prefix, so they cannot collide with table ids. A feature
            // match is used before a table match.
            val f = settings.features.orEmpty().firstOrNull { "f:${it.id}" == key }
            val t = settings.tables.firstOrNull { it.id == key }
            val rect = run {
                if (f != null) return@run featureRect(growing, p, grow, f)
                if (t != null) { val at = pos[t.id] ?: Tables.Pos(p.w / 2, p.h / 2); return@run tableRect(growing, p, grow, t, at) }
                null
            }
            if (rect != null) {
                // Table grips sit 0.32 units inside the rect, about 9.6dp at a scale of 30, while
                // feature grips sit on the edge. Middle grips get no inset on their centred axis.
                val inset = if (t != null) 0.32f * u else 0f
                Grip.entries.forEach { g ->
                    val x = rect.left * u + (rect.right - rect.left) * u * g.fx + (if (g.fx == 0f) inset else if (g.fx == 1f) -inset else 0f)
                    val y = rect.top * u + (rect.bottom - rect.top) * u * g.fy + (if (g.fy == 0f) inset else if (g.fy == 1f) -inset else 0f)
                    GripKnob(
                        grip = g, isFeature = true, x = x, y = y,
                        gestureKey = arrayOf(key, g, f, t, p),
                        onStart = { growing.value = key; grow.value = Offset.Zero },
                        onDrag = { d ->
                            val dx = if (g.fx == 0.5f) 0f else d.x / uPx
                            val dy = if (g.fy == 0.5f) 0f else d.y / uPx
                            grow.value = grow.value + Offset(dx, dy)
                        },
                        onEnd = {
                            val done = if (f != null) featureRect(growing, p, grow, f)
                                else if (t != null) tableRect(growing, p, grow, t, pos[t.id] ?: Tables.Pos(p.w / 2, p.h / 2))
                                else null
                            if (done != null) {
                                resize(key, Tables.Pos(done.left.toDouble(), done.top.toDouble()),
                                    (done.right - done.left).toDouble(), (done.bottom - done.top).toDouble())
                            }
                            growing.value = null
                            grow.value = Offset.Zero
                        },
                    )
                }
                // Size readout beside the selected item while it is being resized.
                if (growing.value == key) {
                    val s = "${words(rect.right - rect.left)} × ${words(rect.bottom - rect.top)}"
                    SizeTag("$s", rect.right * u + 8f, rect.bottom * u + 6f)
                }
            }
        }

        // Grips on the room itself, and a size readout while it is being resized.
        if (editing) {
            // Only right and bottom grips exist, so resizing never moves the room's top-left
            // origin.
            listOf(Grip.Right, Grip.Bottom, Grip.BottomRight).forEach { g ->
                val x = p.w * u * g.fx; val y = p.h * u * g.fy
                GripKnob(
                    grip = g, isFeature = false,
                    x = x.toFloat(), y = y.toFloat(),
                    gestureKey = arrayOf("room", g, plan),
                    onStart = { heldU.value = fit; roomGrow.value = Offset.Zero },
                    onDrag = { d ->
                        val cell = with(density) { heldU.value.dp.toPx() }
                        val sofar = roomGrow.value ?: Offset.Zero
                        roomGrow.value = sofar + Offset(if (g.fx == 1f) d.x / cell else 0f, if (g.fy == 1f) d.y / cell else 0f)
                    },
                    onEnd = {
                        val held = roomGrow.value
                        if (held != null) {
                            // Commits from the original plan plus the total drag, rounded and
                            // clamped exactly like the preview, so the saved room matches what was
                            // shown.
                            resizeRoom(Tables.Plan((plan.w + held.x).roundToInt().toDouble().coerceIn(8.0, 60.0),
                                (plan.h + held.y).roundToInt().toDouble().coerceIn(6.0, 40.0)))
                        }
                        roomGrow.value = null
                    },
                )
            }
            if (roomGrow.value != null) {
                SizeTag("Room ${p.w.toInt()} × ${p.h.toInt()}",
                    x = (p.w * u).toFloat() - 120f, y = (p.h * u).toFloat() + 10f)
            }
        }
    }
}
