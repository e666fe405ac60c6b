package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The account to send from: one of the choices that can cover the amount and suits the payee,
 * else any that can cover it, else the one holding the most.
 */
private fun best(
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    t: MoneySend.To
): MoneySend.Acct? {
    // Only the choices for this payee are considered. If the list is empty, nothing matches and
    // the result is null.
    val list = choices(tools, got, t)
    // A missing amount counts as zero, so every account with a non-negative balance counts as able
    // to cover it.
    val n = number ?: 0.0
    // An exact balance counts as enough. For example, with an amount of 50 and balances of 30, 50
    // and 80, the last two qualify.
    val enough = list.filter { it.own.balance >= n }
    (t as? MoneySend.To.ToPayee)?.let { p ->
        enough.firstOrNull { p.payee.isIn(it.kind) }?.let { return it }
    }
    // If no account can cover the amount, the one holding the most is returned anyway. For
    // example, with an amount of 200 and balances of 30 and 80, the 80 account is picked.
    return enough.firstOrNull() ?: list.maxByOrNull { it.own.balance }
}

/**
 * Reading .value inside composition makes the caller recompose when the state changes. The other
 * getters here behave the same way.
 */
private fun inkSwitchK(k: State<Float>): Float = k.value

private fun dayPickOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setDayPickOpen(open: MutableState<Boolean>, z: Boolean) {
    open.value = z
}

private fun dayPickMonth(month: MutableState<YearMonth>): YearMonth = month.value

private fun setDayPickMonth(monthState: MutableState<YearMonth>, month: YearMonth) {
    monthState.value = month
}

private fun whoRowAt(at: MutableState<Offset>): Offset = at.value

private fun setWhoRowAt(at: MutableState<Offset>, offset: Offset) {
    at.value = offset
}

private fun whoRowMore(more: MutableState<Boolean>): Boolean = more.value

private fun setWhoRowMore(more: MutableState<Boolean>, z: Boolean) {
    more.value = z
}

private fun onTabClick(k: String, tab: MutableState<String>) {
    setTab(tab, k)
}

/** Drops any payment in progress and opens the transfers step, reloading the transfers. */
private fun onTransfersClick(
    scope: CoroutineScope,
    pollJob: MutableState<*>,
    clock: MutableState<*>,
    done: MutableState<*>,
    payState: MutableState<*>,
    paidAt: MutableState<*>,
    failWords: MutableState<*>,
    key: MutableState<*>,
    tJob: MutableState<Job?>,
    to: MutableState<MoneySend.To?>,
    said: MutableState<*>,
    told: MutableState<*>,
    removing: MutableState<*>,
    asking: MutableState<*>,
    askingSave: MutableState<*>,
    deleting: MutableState<MoneySend.Payee>,
    adding: MutableState<*>,
    addTo: MutableState<*>,
    addAfterNo: MutableState<*>,
    choosing: MutableState<*>,
    cancelling: MutableState<*>,
    step: MutableState<*>,
    transfers: MutableState<*>
) {
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    // The previous job is cancelled before go() receives tJob, so it cannot keep running alongside
    // the new step.
    readTJob(tJob)?.cancel()
    // Clearing the payee means nothing picked earlier carries into the transfers step.
    setTo(to, null)
    go(
        tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo,
        choosing, cancelling, step, "transfers"
    )
    // The load runs in the given scope, so it stops if that scope is cancelled.
    scope.launch { loadTransfers(transfers) }
}

private fun onEditPayee(
    py: MoneySend.Payee,
    w: MoneySend.Way,
    pid: PayIDNew,
    editing: MutableState<*>,
    deleting: MutableState<MoneySend.Payee>,
    newName: MutableState<*>,
    newBusiness: MutableState<*>,
    newAccount: MutableState<*>,
    newBsb: MutableState<*>,
    checked: MutableState<*>,
    tJob: MutableState<Job?>,
    said: MutableState<*>,
    told: MutableState<*>,
    removing: MutableState<*>,
    asking: MutableState<*>,
    askingSave: MutableState<*>,
    adding: MutableState<*>,
    addTo: MutableState<*>,
    addAfterNo: MutableState<*>,
    choosing: MutableState<*>,
    cancelling: MutableState<*>,
    step: MutableState<*>
) {
    startEdit(
        pid, editing, deleting, newName, newBusiness, newAccount, newBsb, checked, tJob, said,
        told, removing, asking, askingSave, adding, addTo, addAfterNo, choosing, cancelling, step, py, w
    )
}

/**
 * This only marks the payee. The actual removal waits for onConfirmRemove.
 */
private fun onDeletePayee(py: MoneySend.Payee, deleting: MutableState<MoneySend.Payee>) {
    setDeleting(deleting, py)
}

private fun onPickPayee(
    py: MoneySend.Payee,
    w: MoneySend.Way,
    pollJob: MutableState<*>,
    clock: MutableState<*>,
    done: MutableState<*>,
    payState: MutableState<*>,
    paidAt: MutableState<*>,
    failWords: MutableState<*>,
    key: MutableState<*>,
    amount: MutableState<*>,
    reference: MutableState<*>,
    panel: MutableState<*>,
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<*>,
    choosing: MutableState<*>,
    later: MutableState<*>,
    repeatOn: MutableState<*>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    from: MutableState<*>,
    files: SnapshotStateList<*>,
    remitEmail: MutableState<*>,
    remitOn: MutableState<*>,
    remitMessage: MutableState<*>,
    fileNote: MutableState<*>,
    tJob: MutableState<Job?>,
    said: MutableState<*>,
    told: MutableState<*>,
    removing: MutableState<*>,
    asking: MutableState<*>,
    askingSave: MutableState<*>,
    deleting: MutableState<MoneySend.Payee>,
    adding: MutableState<*>,
    addTo: MutableState<*>,
    addAfterNo: MutableState<*>,
    cancelling: MutableState<*>,
    step: MutableState<*>
) {
    pick(
        pollJob, clock, done, payState, paidAt, failWords, key, amount, reference, panel,
        to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail,
        remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting,
        adding, addTo, addAfterNo, cancelling, step, py, w
    )
}

private fun onConfirmRemove(
    d: MoneySend.Payee,
    saveTool: MoneyAccounts.Tool,
    scope: CoroutineScope,
    busy: MutableState<*>,
    said: MutableState<*>,
    told: MutableState<*>,
    deleting: MutableState<MoneySend.Payee>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<*>,
    leftovers: MutableState<*>
) {
    removePayee(saveTool, scope, busy, said, told, deleting, tools, got, book, leftovers, d)
}
