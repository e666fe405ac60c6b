/*
 * Holds small helpers for the month calendar, walk-in, table setup and floor plan pages, most of
 * which only read or write one Compose MutableState. The setup helpers swap one item in a Settings
 * list by index and pass a copied Settings to a setter, and setting the draft also resets the
 * saved flag. The floor plan helpers follow a drag from start to update to end. The start step
 * records the drag state, the update step turns pixels into plan units, and the end step commits a
 * rounded result and clears the pending state.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import java.time.LocalDate
import kotlin.math.roundToInt

private fun monthCalendarLambda1(monthState: MutableState<LocalDate>): LocalDate {
    return monthState.value
}

private fun monthCalendarLambda2(monthState: MutableState<LocalDate>, date: LocalDate) {
    monthState.value = date
}

internal fun walkInPageLambda1(sizeState: MutableState<Int>): Int {
    return sizeState.value
}

private fun walkInPageLambda2(sizeState: MutableState<Int>, i: Int) {
    sizeState.value = i
}

internal fun walkInPageLambda4(nameState: MutableState<String>): String {
    return nameState.value
}

private fun walkInPageLambda5(nameState: MutableState<String>, s: String) {
    nameState.value = s
}

private fun walkInPageLambda7(problemState: MutableState<String?>): String? {
    return problemState.value
}

internal fun walkInPageLambda8(problemState: MutableState<String?>, s: String?) {
    problemState.value = s
}

private fun walkInPageLambda10(seatedState: MutableState<Tables.Booking?>): Tables.Booking? {
    return seatedState.value
}

internal fun walkInPageLambda11(seatedState: MutableState<Tables.Booking?>, booking: Tables.Booking?) {
    seatedState.value = booking
}

private fun walkInPageLambda13(savingState: MutableState<Boolean>): Boolean {
    return savingState.value
}

internal fun walkInPageLambda14(savingState: MutableState<Boolean>, z: Boolean) {
    savingState.value = z
}

/**
 * Keeps a centre v so that half on each side stays inside 0..room, and centres it when the span is
 * too wide. For example, half 2, room 10 and v 9 give 8, while half 6 and room 10 give 5.
 */
private fun tablesSetupPageLambda19Inside(v: Double, half: Double, room: Double): Double {
    return if (half * 2 >= room) room / 2 else v.coerceIn(half, room - half)
}

private fun tablesSetupPageLambda1(s0State: MutableState<Tables.Settings>): Tables.Settings {
    return s0State.value
}

internal fun tablesSetupPageLambda2(s0State: MutableState<Tables.Settings>, settings: Tables.Settings) {
    s0State.value = settings
}

private fun tablesSetupPageLambda4(draftState: MutableState<Tables.Settings>): Tables.Settings {
    return draftState.value
}

private fun tablesSetupPageLambda5(draftState: MutableState<Tables.Settings>, settings: Tables.Settings) {
    draftState.value = settings
}

private fun tablesSetupPageLambda7(selectedState: MutableState<String?>): String? {
    return selectedState.value
}

private fun tablesSetupPageLambda8(selectedState: MutableState<String?>, s: String?) {
    selectedState.value = s
}

internal fun tablesSetupPageLambda10(problemState: MutableState<String?>): String? {
    return problemState.value
}

internal fun tablesSetupPageLambda11(problemState: MutableState<String?>, s: String?) {
    problemState.value = s
}

private fun tablesSetupPageLambda13(savedState: MutableState<Boolean>): Boolean {
    return savedState.value
}

internal fun tablesSetupPageLambda14(savedState: MutableState<Boolean>, z: Boolean) {
    savedState.value = z
}

private fun tablesSetupPageLambda16(savingState: MutableState<Boolean>): Boolean {
    return savingState.value
}

internal fun tablesSetupPageLambda17(savingState: MutableState<Boolean>, z: Boolean) {
    savingState.value = z
}

/**
 * Any edit to the draft sets saved back to false, so the page treats the draft as unsaved again.
 */
private fun tablesSetupPageSet(
    draftState: MutableState<Tables.Settings>,
    savedState: MutableState<Boolean>,
    x: Tables.Settings,
) {
    tablesSetupPageLambda5(draftState, x)
    tablesSetupPageLambda14(savedState, false)
}

/**
 * Replaces only the item at index and keeps every other field of d through copy. An index that is
 * out of range leaves the list unchanged.
 */
private fun featureEditorPut(set: (Tables.Settings) -> Unit, d: Tables.Settings, fs: List<Tables.Feature>, index: Int, x: Tables.Feature) {
    val list = fs.mapIndexed { i, o -> if (i == index) x else o }
    set(d.copy(features = list))
}

/**
 * Works like featureEditorPut, but on d.tables.
 */
private fun tableEditorPut(set: (Tables.Settings) -> Unit, d: Tables.Settings, index: Int, x: Tables.Table) {
    val list = d.tables.mapIndexed { i, o -> if (i == index) x else o }
    set(d.copy(tables = list))
}

/**
 * Drag start stores the key and an empty Sides, so growth left over from an earlier drag is not
 * reused.
 */
private fun floorPlanLambda22_3_6_0_0(
    key: String,
    growingState: MutableState<String?>,
    growState: MutableState<Sides>,
) {
    floorPlanLambda12(growingState, key)
    floorPlanLambda15(growState, Sides())
    return Unit
}

private fun floorPlanLambda22_3_6_1_0(uPx: Float, g: Grip, growState: MutableState<Sides>, total: Offset) {
    // Drag distance in plan units, snapped to half units
    val dx = (Math.round(total.x / uPx * 2).toDouble() / 2.0)
    // For example, total.y 37 and uPx 10 give 7.4, which becomes round(14.8) = 15 and then 7.5.
    val dy = (Math.round(total.y / uPx * 2).toDouble() / 2.0)
    // Only the sides whose grip flag is set take the delta. Left and right both get dx, and top
    // and bottom both get dy.
    floorPlanLambda15(
        growState,
        Sides(
            if (g.l) dx else 0.0,
            if (g.t) dy else 0.0,
            if (g.r) dx else 0.0,
            if (g.b) dy else 0.0,
        ),
    )
    return Unit
}

private fun floorPlanLambda22_3_6_2_0(
    f: Tables.Feature?,
    t: Tables.Table?,
    resize: (String, Tables.Pos, Double, Double) -> Unit,
    key: String,
    posMap: Map<String?, Tables.Pos>,
    p: Tables.Plan,
    growingState: MutableState<String?>,
    growState: MutableState<Sides>,
) {
    // The feature rectangle is tried first, and the table rectangle is used only when that gives
    // null.
    var rect: Rect? = f?.let { floorPlanLambda22FeatureRect(growingState, p, growState, it) }
    if (rect == null) {
        rect = t?.let {
            // A table with no stored position is measured from the centre of the plan.
            val at = posMap[it.id] ?: Tables.Pos(p.w / 2, p.h / 2)
            floorPlanLambda22TableRect(growingState, p, growState, it, at)
        }
    }
    val done = rect
    if (done != null) {
        // Tables are positioned by their centre, features by their top-left corner
        val pos = if (t != null) {
            Tables.Pos(
                floorPlanLambda22_3_6_2_0Half(done.center.x),
                floorPlanLambda22_3_6_2_0Half(done.center.y),
            )
        } else {
            Tables.Pos(
                floorPlanLambda22_3_6_2_0Half(done.left),
                floorPlanLambda22_3_6_2_0Half(done.top),
            )
        }
        // Width and height go through the same half-unit snapping as the position.
        val d: Double = floorPlanLambda22_3_6_2_0Half(done.right - done.left)
        resize(key, pos, d, floorPlanLambda22_3_6_2_0Half(done.bottom - done.top))
    }
    // The drag state is cleared even when no rectangle was found, so a drag with no result still
    // ends.
    floorPlanLambda12(growingState, null)
    floorPlanLambda15(growState, Sides())
    return Unit
}

private fun floorPlanLambda22_3_7_0_0(
    fit: Float,
    heldUState: MutableState<Float>,
    roomGrowState: MutableState<Offset?>,
) {
    // Stores fit in heldUState, which the update step divides by.
    floorPlanLambda21(heldUState, fit)
    floorPlanLambda18(roomGrowState, Offset.Zero)
    return Unit
}

private fun floorPlanLambda22_3_7_1_0(
    g: Grip,
    density: Density,
    heldUState: MutableState<Float>,
    roomGrowState: MutableState<Offset?>,
    total: Offset,
) {
    // Pixel drag becomes plan units after dividing by heldU times density, and only right or
    // bottom grips grow the room. For example, heldU 20, density 2 and total.x 80 give 2.0.
    val x = if (g.r) total.x / (floorPlanLambda20(heldUState) * density.density) else 0.0f
    val y = if (g.b) total.y / (floorPlanLambda20(heldUState) * density.density) else 0.0f
    floorPlanLambda18(roomGrowState, Offset(x = x, y = y))
    return Unit
}

private fun floorPlanLambda22_3_7_2_0(
    p0: Tables.Plan,
    resizeRoom: (Tables.Plan) -> Unit,
    roomGrowState: MutableState<Offset?>,
) {
    val offset = floorPlanLambda17(roomGrowState)
    val plan = if (offset != null) {
        val w = p0.w
        // Rounds to whole units and clamps the width to 8..60 and the height to 6..40. For
        // example, w 20 plus 2.6 becomes 23.
        val coercedW = (w + offset.x).roundToInt().toDouble().coerceIn(8.0, 60.0)
        val h = p0.h
        val coercedH = (h + offset.y).roundToInt().toDouble().coerceIn(6.0, 40.0)
        Tables.Plan(coercedW, coercedH)
    } else {
        p0
    }
    val to = plan
    // The pending growth is cleared before the callback runs, whether or not the room changes.
    floorPlanLambda18(roomGrowState, null)
    // resizeRoom is called only when the result differs from p0. With no pending offset the result
    // is p0, so no call is made.
    if (to != p0) {
        resizeRoom(to)
    }
    return Unit
}
