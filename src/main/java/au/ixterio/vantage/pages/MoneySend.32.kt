/*
 * Helpers for the money-send page. One draws the animated send ring on a Compose canvas. One
 * cancels the schedule tied to a finished payment. One opens the finished transfer. One hands a
 * typed PayID to addPayee. They hold no state of their own: each reads and writes the MutableState
 * holders its caller passes in, and passes most of them on to scheduleAct, openTransfer or
 * addPayee.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Draws the send ring: the track, the progress arc (green once closed), the
// filling disc, the tick, and confetti shortly after the payment arrives.
private fun drawRing(
    cy: Double,
    R: Double,
    sw: Double,
    ringO: Double,
    plate: Color,
    accent: Color,
    fillP: Double,
    prog: Ref.DoubleRef,
    closed: Double,
    good: Color,
    draw: Double,
    sheet: Color,
    sentK: Boolean,
    tm: Double,
    ink: Color,
    clock: MutableState<RingClock>,
    canvas: DrawScope
) {
    // One sdp unit in pixels; cy, R and sw are in those units and are scaled by u, so cy = 100
    // with u = 2.5 puts the centre 250 px down, horizontally centred.
    val u = with(canvas) { sdp(1f).toPx() }
    val c = Offset(canvas.size.width / 2, (cy * u).toFloat())
    val r = (R * u).toFloat()
    val wd = (sw * u).toFloat()
    // The track and arcs are skipped while the stroke is 0.2 units or thinner or the ring is fully
    // transparent; the fill, tick and confetti below are still drawn.
    if (sw > 0.2 && ringO > 0) {
        canvas.drawCircle(plate.copy(alpha = ringO.toFloat()), r, c, style = Stroke(wd))
        val tl = Offset(c.x - r, c.y - r)
        val sz = Size(2 * r, 2 * r)
        // Starts at the top (-90°) and sweeps clockwise by prog turns. The sweep is floored at
        // 0.0001 so zero progress still draws a round-capped stub. Once fillP is positive, alpha
        // is forced to 1 whatever ringO is.
        canvas.drawArc(
            accent.copy(alpha = kotlin.math.max(ringO, if (fillP > 0 ) 1.0 else 0.0).toFloat()),
            -90f, (360 * kotlin.math.max(0.0001, prog.element)).toFloat(), false,
            tl, sz, style = Stroke(wd, cap = StrokeCap.Round)
        )
        // Same sweep as the accent arc, drawn over it in the good colour with alpha closed, so
        // raising closed from 0 to 1 fades the arc to green.
        if (closed > 0) canvas.drawArc(
            good.copy(alpha = closed.toFloat()), -90f,
            (360 * kotlin.math.max(0.0001, prog.element)).toFloat(), false, tl, sz,
            style = Stroke(wd, cap = StrokeCap.Round)
        )
    }
    if (fillP > 0)
        // The disc grows to the stroke's outer edge: r = 40, wd = 6, fillP = 0.5 gives radius 21.5
        // px.
        canvas.drawCircle(good, ((r + wd / 2) * fillP).toFloat(), c)
    if (draw > 0)
        // Tick size is R·1.24 units and its stroke is 2.6/24 of that; R = 24 gives 29.76 and about
        // 3.22 units. draw is its drawn fraction.
        tick(canvas, c, (R * 1.24 * u).toFloat(), draw.toFloat(), sheet, (2.6 * R * 1.24 / 24 * u).toFloat())
    val ar = clock.value.arrive
    // Confetti needs both the sent flag and a recorded arrival time.
    if (sentK && ar != null) {
        // Uses RingMath.seg over the 850-unit window starting at arrival; confetti shows only
        // while the result is strictly between 0 and 1, bursting from mid-width, 110 units down.
        val p = RingMath.seg(tm, ar, ar + 850)
        if (p > 0 && p < 1)
            confetti(canvas, p, canvas.size.width / 2, (110 * u).toFloat(), u, good, ink, plate)
    }
}

// Cancels the schedule the finished payment created.
private fun cancelScheduled(
    doneState: MutableState<MoneySend.Done?>, t: MoneySend.To, n: Double?, scope: CoroutineScope,
    busy: MutableState<String?>, said: MutableState<String?>, told: MutableState<String?>,
    tool: MoneyAccounts.Tool?, askSched: MutableState<Boolean>, schedules: MutableState<List<AirwallexClient.Schedule>>,
) {
    val d = doneState.value
    // Does nothing when there is no finished payment or it has no id. The amount label comes from
    // MoneyAccounts.money with n, which may be null.
    d?.id?.let {
        scheduleAct(scope, busy, said, told, tool, askSched, schedules, it, "cancel",
            t.name, MoneyAccounts.money(n, t.currency), null)
    }
}

private fun markDone(
    tid: String, f: MoneySend.Acct, t: MoneySend.To, n: Double?,
    transfers: MutableState<List<MoneySend.Transfer>?>, reference: MutableState<String>,
    payState: MutableState<String?>,
    scope: CoroutineScope, tJob: MutableState<Job?>, opened: MutableState<String?>,
    openedFrom: MutableState<MoneySend.Acct?>, openedLive: MutableState<Boolean>,
    said: MutableState<String?>, told: MutableState<String?>, step: MutableState<Int?>,
) {
    // Open the listed transfer if there is one; otherwise a placeholder
    // built from what was just sent.
    val fetched = transfers.value?.find { it.id == tid && it.kind == f.kind }
    // The placeholder keeps an empty reference as null. Its state maps the page's pay labels to
    // transfer states, and any other label, or null, becomes "processing".
    val transfer = fetched ?: MoneySend.Transfer(
        id = tid, kind = f.kind, acct = f.tool, name = t.name, amount = n,
        currency = t.currency, time = Instant.now().toString(),
        ref = reference.value.takeUnless { it.isEmpty() },
        state = when (payState.value) {
            "didn't go" -> "failed"
            "paid"      -> "sent"
            "sent back" -> "returned"
            else        -> "processing"
        },
    )
    // The transfer, listed or placeholder, is opened with the source tag "done".
    openTransfer(scope, tJob, opened, openedFrom, openedLive, said, told, step,
        transfers, transfer, "done")
}

/** Adds the typed PayID as a payee; `tick` is passed on as `verified`. */
private fun addPayeeClick(
    pid: PayIDNew, airwallex: MoneyAccounts.Tool?, saveTool: MoneyAccounts.Tool?, scope: CoroutineScope,
    busy: MutableState<String?>, noCheckOK: MutableState<Boolean>,
    said: MutableState<String?>,
    askingSave: MutableState<Boolean>, newName: MutableState<String?>,
    editing: MutableState<String?>, newBusiness: MutableState<Boolean>,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Set<String>>,
    book: MutableState<List<AccountBook.Saved>>, leftovers: MutableState<AccountBook.Leftovers?>,
    newBsb: MutableState<String?>, newAccount: MutableState<String?>,
    checked: MutableState<List<AirwallexClient.Payee>>,
    tJob: MutableState<Job?>,
    told: MutableState<String?>,
    removing: MutableState<String?>,
    asking: MutableState<Trusted?>,
    deleting: MutableState<String?>,
    adding: MutableState<String?>,
    addTo: MutableState<List<MoneyAccounts.Tool>>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<String?>,
    step: MutableState<Int?>,
    checkId: MutableState<String?>,
    checkedPayee: MutableState<AirwallexClient.Payee?>,
    noCheckPayee: MutableState<NoCheck?>,
    to: MutableState<MoneySend.To?>, fromChosen: MutableState<MoneySend.Acct?>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Boolean?>, number: Double?,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<PayFile>,
    remitEmail: MutableState<String?>, remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String?>,
    fileNote: MutableState<String?>,
    tick: Boolean,
) {
    // The PayIDNew object is passed positionally. The two empty strings fill positional slots. The
    // pid argument is the typed text with surrounding spaces trimmed.
    addPayee(airwallex, saveTool, scope, busy, noCheckOK, said,
        askingSave, newName, editing, newBusiness, pid, tools, got, book, leftovers,
        newBsb, newAccount, checked,
        tJob, told,
        removing, asking, deleting,
        adding, addTo, addAfterNo, choosing, cancelling,
        step, checkId, checkedPayee, noCheckPayee, to, fromChosen,
        later, repeatOn, number, from, files, remitEmail, remitOn, remitMessage, fileNote, "", "",
        verified = tick, pid = pid.text.trim())
}
