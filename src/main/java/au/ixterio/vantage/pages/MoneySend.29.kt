package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Opens the new-payee step filled in from a saved payee and the way chosen on it.
private fun startEdit(
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    deleting: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    newAccount: MutableState<String>,
    newBsb: MutableState<String>,
    checked: MutableState<MoneySend.Done?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    py: MoneySend.Payee,
    w: MoneySend.Way,
) {
    editing.value = py
    deleting.value = null
    newName.value = py.name
    newBusiness.value = py.business
    // The account number is never prefilled; only the BSB digits come back from the label.
    newAccount.value = ""
    // Only a label starting "BSB " gives digits. The part before the first comma is kept, then
    // every non-digit is dropped, so "BSB 123-456, x" gives "123456". Without a comma the whole
    // rest is filtered.
    newBsb.value = if (w.label.startsWith("BSB ")) {
        w.label.removePrefix("BSB ").substringBefore(",").filter { it.isDigit() }
    } else {
        ""
    }
    // A saved PayID is read back only for a PayID way. For any other way the PayID text is empty
    // and no edited value is kept.
    val r = if (w.isPayID) w.payid?.value?.let { MoneySend.readPayID(it) } else null
    pid.on = w.isPayID
    pid.text = r?.shown ?: ""
    pid.edited = r?.value
    pid.fromClient = null
    pid.picking = false
    // An earlier check result is dropped, since it belongs to other details.
    checked.value = null
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "new")
}

// Drops any edit in progress and clears the PayID picker.
private fun leaveEdit(
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBsb: MutableState<String>,
    newAccount: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    checked: MutableState<MoneySend.Done?>,
) {
    // Form fields are cleared only when an edit was under way, so a new-payee draft not started
    // from an edit is kept.
    if (editing.value != null) {
        editing.value = null
        newName.value = ""
        newBsb.value = ""
        newAccount.value = ""
        newBusiness.value = false
        pid.on = false
        pid.text = ""
        pid.edited = null
    }
    // The check result and the picker are always reset, even with no edit under way.
    checked.value = null
    pid.picking = false
    pid.search = ""
}

// Removes a payee through the save tool, then reloads the book. The call itself is not cancelled
// when the screen goes away.
private fun removePayee(
    saveTool: MoneyAccounts.Tool,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    deleting: MutableState<MoneySend.Payee?>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    py: MoneySend.Payee,
) {
    // Only one removal at a time. busy is cleared again after either answer.
    if (busy.value) return
    busy.value = true
    said.value = null
    told.value = null
    val t = saveTool
    scope.launch {
        // The removal runs to the end even if the scope is cancelled while it is under way; only
        // then are the results handled.
        val r: MoneySend.Answer<MoneySend.Done> = withContext(NonCancellable) { MoneySend.removePayee(t, py) }
        // The delete prompt closes whatever the answer, so a failure shows only the message in
        // said.
        deleting.value = null
        when (r) {
            is MoneySend.Answer.Ok -> {
                // The book is reloaded before the note is shown, so the removed payee is already
                // gone when the note appears.
                loadBook(tools, got, book, leftovers)
                told.value = r.value.note
            }
            is MoneySend.Answer.No -> said.value = r.words
        }
        busy.value = false
    }
}

// A fresh idempotency key for each review.
private fun continueToReview(
    key: MutableState<String>,
    panel: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
) {
    // Each pass from this step to review gets a new key, so resubmitting on the same review screen
    // keeps the same key.
    key.value = UUID.randomUUID().toString()
    panel.value = null
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "review")
}

// Stops any status polling and clears everything left from the last payment.
private fun resetPay(
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
) {
    // Polling for the last payment is cancelled first, so it stops before its state is cleared
    // below.
    pollJob.value?.cancel()
    pollJob.value = null
    clock.value = RingClock()
    done.value = null
    payState.value = null
    paidAt.value = null
    failWords.value = null
    // A new key, so the next payment is not sent under the last payment's key.
    key.value = UUID.randomUUID().toString()
}

// Starts a payment to a saved payee by the chosen way.
private fun pick(
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    panel: MutableState<String?>,
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Boolean>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<MoneySend.Attach>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    fileNote: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    py: MoneySend.Payee,
    w: MoneySend.Way,
) {
    // Each pick starts from a clean payment with empty amount and reference.
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    amount.value = ""
    reference.value = ""
    panel.value = null
    pickTo(
        to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files,
        remitEmail, remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave,
        deleting, adding, addTo, addAfterNo, cancelling, step,
        MoneySend.To.ToPayee(py, w), py,
    )
}

// Starts a payment to someone not yet in the book.
private fun startNew(
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBsb: MutableState<String>,
    newAccount: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    checked: MutableState<MoneySend.Done?>,
    to: MutableState<MoneySend.To?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
) {
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    leaveEdit(pid, editing, newName, newBsb, newAccount, newBusiness, checked)
    // The new-payee step starts with no recipient carried over from an earlier pick.
    to.value = null
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "new")
}

// A business keeps its whole name; a person is called by the first word.
private fun firstName(py: MoneySend.Payee): String =
    if (py.business) py.name else py.name.substringBefore(" ")
