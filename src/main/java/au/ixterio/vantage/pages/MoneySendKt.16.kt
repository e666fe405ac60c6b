@file:JvmName("MoneySendKt")

package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Clears the current payment and makes one of the user's own accounts the destination.
private fun chooseOwnAccount(
    o: MoneySend.Acct,
    pollJob: MutableState<Job?>,
    clock: MutableState<Int>,
    done: MutableState<Boolean>,
    payState: MutableState<String>,
    paidAt: MutableState<Date?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    panel: MutableState<String?>,
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Int>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Boolean>,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<MoneySend.Att?>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    fileNote: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<Boolean>,
    told: MutableState<Boolean>,
    removing: MutableState<MoneySend.Acct?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<Boolean>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<String?>,
    cancelling: MutableState<Boolean>,
    step: MutableState<String>,
) {
    // Clear the previous payment's status, key and polling first, so none of it carries over to
    // the new destination.
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    setAmount(amount, "")
    setReference(reference, "")
    setPanel(panel, null)
    pickTo(
        to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail,
        remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting,
        adding, addTo, addAfterNo, cancelling, step, MoneySend.To.ToOwn(o), null,
    )
}

// Back: closes the PayID picker first, otherwise steps back one page (nothing while busy).
private fun handleBack(
    pid: PayIDNew,
    busy: MutableState<Boolean>,
    step: MutableState<String>,
    editing: MutableState<Boolean>,
    newName: MutableState<String>,
    newBsb: MutableState<String>,
    newAccount: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    panel: MutableState<String?>,
    tJob: MutableState<Job?>,
    openedFrom: MutableState<String>,
    said: MutableState<Boolean>,
    told: MutableState<Boolean>,
    removing: MutableState<MoneySend.Acct?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<Boolean>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<String?>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<Boolean>,
) {
    if (isBusy(busy)) return
    // A running action blocks Back entirely, so no step or field changes under it.
    if (currentStep(step) == "new" && pid.picking) {
        // With the PayID picker open on "new", Back only closes it and clears its search; the page
        // stays put.
        pid.picking = false
        pid.search = ""
        return
    }
    if (currentStep(step) == "new") {
        // Leaving "new" drops any half-typed payee details, so the next visit starts fresh.
        leaveEdit(pid, editing, newName, newBsb, newAccount, newBusiness, checked)
    }
    setPanel(panel, null)
    if (currentStep(step) == "transfer") {
        // Cancel the running transfer job before leaving, then clear the handle so nothing later
        // cancels a finished job.
        jobOf(tJob)?.cancel()
        setJob(tJob, null)
        // Transfer returns to whichever step opened it, not to a fixed page.
        go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, openedFromOf(openedFrom))
        return
    }
    // Review steps back to "amount"; every other step goes back to "who".
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, if (currentStep(step) == "review") "amount" else "who")
}

private fun pickFromAccount(
    o: MoneySend.Acct,
    top: MoneySend.Acct?,
    from: MutableState<MoneySend.Acct?>,
    fromChosen: MutableState<Boolean>,
    panel: MutableState<String?>,
) {
    setFrom(from, o)
    // Choosing the top account again leaves fromChosen false; only a different id marks it as
    // chosen.
    setFromChosen(fromChosen, o.id != top?.id)
    setPanel(panel, null)
}

@Composable
private fun laterStartText(startDay: LocalDate?, later: MutableState<Boolean>) {
    // When later is on, startDay must be non-null or this throws.
    KvText(if (isLater(later)) MoneySend.day(startDay!!) else "Today, the first one goes now")
}

@Composable
private fun ColumnScope.deletePayeeSection(
    d: MoneySend.Payee,
    saveTool: MoneyAccounts.Tool,
    scope: CoroutineScope,
    tools: List<MoneyAccounts.Tool>,
    busy: MutableState<Boolean>,
    said: MutableState<Boolean>,
    told: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    got: MutableState<Boolean>,
    book: MutableState<Int?>,
    leftovers: MutableState<List<Any?>>,
) {
    T("Delete ${d.name}?", Look.inter(15f, W.Bold), Look.ink)
    T("They come off your payees in Vantage and in every bank that has them. Payments already made stay as they are.", lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)))
    Row(modifier = Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        // While busy, both buttons are disabled and the label shows progress.
        MBtn(if (isBusy(busy)) "Deleting…" else "Delete", "trash", danger = true, busy = isBusy(busy), onClick = { confirmDelete(d, saveTool, scope, busy, said, told, deleting, tools, got, book, leftovers) })
        // Cancel only closes the prompt by clearing deleting.
        MBtn("Cancel", quiet = true, busy = isBusy(busy), onClick = { setDeleting(deleting, null) })
    }
}
