package au.ixterio.vantage.pages

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Asks whether to save the payee at this tool before paying. It is shown while adding holds the
 * tool's short name.
 */
@Composable
private fun ColumnScope.confirmAddContent(
    t: MoneySend.To.ToPayee,
    askBank: String,
    tool: MoneyAccounts.Tool,
    startDay: LocalDate,
    scope: CoroutineScope,
    scheduling: Boolean,
    sent: () -> Unit,
    tools: List<MoneyAccounts.Tool>,
    n: Double?,
    busy: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    asking: MutableState<Boolean>,
    to: MutableState<MoneySend.To?>,
    from: MutableState<String?>,
    said: MutableState<String?>,
    clock: MutableState<String>,
    files: SnapshotStateList<Uri>,
    reference: MutableState<String>,
    key: MutableState<String>,
    noCheckPayee: MutableState<Boolean>,
    checkId: MutableState<String?>,
    checkedPayee: MutableState<String?>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    repeatOn: MutableState<Boolean>,
    every: MutableState<String>,
    until: MutableState<String>,
    untilDay: MutableState<LocalDate?>,
    count: MutableState<String>,
    failWords: MutableState<String?>,
    done: MutableState<Boolean>,
    sentWhen: MutableState<String?>,
    step: MutableState<Int>,
    pollJob: MutableState<Job?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    got: MutableState<String?>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<String>>,
    schedules: MutableState<List<MoneySend.ScheduledPayment>>,
) {
    T("Add " + t.name + " to " + askBank + " and pay?", Look.inter(15f, W.Bold), Look.ink)
    if (t.way.isPayID()) {
        // Airwallex can't show the name behind a PayID, so warn before adding it.
        T("Airwallex can't show whose name this PayID is in. Only add them if you've confirmed this PayID is " + t.name + "'s.", lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)))
    }
    Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
        MBtn(if (busy.value) "Sending…" else "Add and pay", "checkmark", primary = true, busyNow = busy.value) {
            // Read before the next line clears addAfterNo; reading it afterwards would always see
            // false, so the send would never follow.
            val wasAfterNo = addAfterNo.value
            // Clearing adding closes this prompt, and addTo set to true marks the payee to be
            // added as part of the send. Asking is set too, so without the direct send below the
            // usual confirm step opens next.
            adding.value = null; addAfterNo.value = false; addTo.value = true; asking.value = true
            // Added after a No answer: go straight on to the send.
            if (wasAfterNo) send(tool, startDay, scope, to, from, busy, said, clock, files, scheduling, sent, reference, key, addTo, noCheckPayee, checkId, checkedPayee, remitEmail, remitOn, remitMessage, repeatOn, every, until, untilDay, count, failWords, done, sentWhen, step, pollJob, payState, paidAt, tools, got, book, leftovers, schedules, asking, adding, addAfterNo, n)
        }
        // Cancel clears addTo as well, so a later send does not add the payee at this tool.
        MBtn("Cancel", plain = true, busyNow = busy.value, onClick = { adding.value = null; addAfterNo.value = false; addTo.value = false })
    }
}

// Starts a send: asks to add the payee at the tool first when it isn't there yet, else asks to confirm.
private fun checkPayeeOnStart(
    started: Boolean,
    t: MoneySend.To,
    tool: MoneyAccounts.Tool,
    said: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    adding: MutableState<String?>,
    asking: MutableState<Boolean>,
) {
    // Once the send has started this does nothing, so a repeat tap cannot reopen a prompt or clear
    // a message.
    if (!started) {
        said.value = null
        // Only a ToPayee has a saved payee. Any other To skips the add question and goes straight
        // to the confirm step.
        val payee = (t as? MoneySend.To.ToPayee)?.payee
        // Adding names the tool through MoneySend.short, and a non-null value is what opens the
        // add prompt. AddTo stays false until the user agrees.
        if (payee != null && !payee.isIn(tool.kind)) {
            // The payee isn't saved at this tool yet.
            addTo.value = false; addAfterNo.value = false; adding.value = MoneySend.short(tool.kind, tool.name)
        } else {
            asking.value = true
        }
    }
}

/**
 * Passes every argument on to send unchanged. Only the order differs, as send takes n last.
 */
private fun sendAfterConfirm(
    n: Double?,
    tool: MoneyAccounts.Tool,
    startDay: LocalDate,
    scope: CoroutineScope,
    to: MutableState<MoneySend.To?>,
    from: MutableState<String?>,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    clock: MutableState<String>,
    files: SnapshotStateList<Uri>,
    scheduling: Boolean,
    sent: () -> Unit,
    reference: MutableState<String>,
    key: MutableState<String>,
    addTo: MutableState<Boolean>,
    noCheckPayee: MutableState<Boolean>,
    checkId: MutableState<String?>,
    checkedPayee: MutableState<String?>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    repeatOn: MutableState<Boolean>,
    every: MutableState<String>,
    until: MutableState<String>,
    untilDay: MutableState<LocalDate?>,
    count: MutableState<String>,
    failWords: MutableState<String?>,
    done: MutableState<Boolean>,
    sentWhen: MutableState<String?>,
    step: MutableState<Int>,
    pollJob: MutableState<Job?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<String?>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<String>>,
    schedules: MutableState<List<MoneySend.ScheduledPayment>>,
    asking: MutableState<Boolean>,
    adding: MutableState<String?>,
    addAfterNo: MutableState<Boolean>,
) {
    send(
        tool, startDay, scope, to, from, busy, said, clock, files, scheduling, sent, reference, key, addTo,
        noCheckPayee, checkId, checkedPayee, remitEmail, remitOn, remitMessage, repeatOn, every, until,
        untilDay, count, failWords, done, sentWhen, step, pollJob, payState, paidAt, tools, got,
        book, leftovers, schedules, asking, adding, addAfterNo, n,
    )
}
