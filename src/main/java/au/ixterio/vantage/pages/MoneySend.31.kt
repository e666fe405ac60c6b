/*
 * Builds the confirmation step shown before a payment is sent or scheduled. It shows a heading
 * question, a line about where the money comes from and when it leaves, and a row of two buttons.
 * The confirm button passes every state holder it was given, unchanged, to submitPayment. The
 * other button only clears the asking and addTo flags.
 */
package au.ixterio.vantage.pages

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
 * Takes each piece of form and result state as a separate MutableState, so both the submit call
 * and the cancel button can change the caller's state directly. If isOwn is false and both
 * scheduling and later.value are true, startDay must not be null, because the second line forces
 * it with !!.
 */
@Suppress("LocalVariableName")
@Composable
private fun sendActions(
    words: String,
    t: MoneySend.To,
    scheduling: Boolean,
    isOwn: Boolean,
    f: MoneySend.Acct,
    tool: MoneyAccounts.Tool,
    startDay: LocalDate?,
    later: MutableState<Boolean>,
    scope: CoroutineScope,
    sent: () -> Unit,
    tools: List<MoneyAccounts.Tool>,
    n: Double?,
    busy: MutableState<Boolean>,
    to: MutableState<MoneySend.To?>,
    from: MutableState<MoneySend.Acct?>,
    said: MutableState<String>,
    clock: MutableState<String>,
    files: SnapshotStateList<Pair<String, ByteArray>>,
    reference: MutableState<String>,
    key: MutableState<String?>,
    addTo: MutableState<Boolean>,
    noCheckPayee: MutableState<String>,
    checkId: MutableState<PendingCheckId?>,
    checkedPayee: MutableState<String?>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<LocalDate?>,
    remitMessage: MutableState<String>,
    repeatOn: MutableState<Boolean?>,
    every: MutableState<String?>,
    until: MutableState<String?>,
    untilDay: MutableState<LocalDate?>,
    count: MutableState<String>,
    failWords: MutableState<String>,
    done: MutableState<String?>,
    sentWhen: MutableState<LocalDate?>,
    step: MutableState<Int>,
    pollJob: MutableState<Job?>,
    payState: MutableState<MoneyService.PayState?>,
    paidAt: MutableState<Long?>,
    got: MutableState<List<MoneyAccounts.Tool>?>,
    book: MutableState<List<MoneyService.PayTo>?>,
    leftovers: MutableState<Int>,
    schedules: MutableState<List<MoneyService.Schedule>?>,
    asking: MutableState<Boolean>,
    adding: MutableState<Boolean?>,
    addAfterNo: MutableState<Boolean?>,
    @Suppress("unused") MPanel: ColumnScope,
) {
    // The word " now" is added only for an immediate send. For example, words "Send" and a payee
    // named "Rent" give "Send to Rent now?" when not scheduling, and "Send to Rent?" when
    // scheduling.
    T(
        "$words to ${t.name}${if (scheduling) "" else " now"}?",
        style = Look.inter(15f, W.Bold),
        color = Look.ink,
    )
    // The branches are checked in order, so a transfer between own accounts shows the from/to line
    // even while scheduling. The dated "Nothing leaves" line appears only for a non-own payment
    // that is both scheduling and set for later.
    T(
        text = if (isOwn) {
            "From ${f.own.name} to ${t.name}, in ${tool.name}."
        } else if (scheduling && later.value) {
            "Nothing leaves ${f.own.name} until ${MoneySend.day(startDay!!)}."
        } else {
            "It leaves ${f.own.name} in ${tool.name} straight away."
        },
        style = lined(13f),
        color = Look.ink2,
        modifier = Modifier.padding(top = sdp(4f)),
    )
    Row(
        Modifier.padding(top = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        verticalAlignment = Alignment.Top,
    ) {
        // While busy, the label shows progress text instead of the question's answer. Otherwise it
        // lowercases only the first character of words, so "Schedule payment" becomes "Yes,
        // schedule payment".
        val label = if (busy.value) {
            if (scheduling) "Scheduling\u2026" else "Sending\u2026"
        } else {
            "Yes, " + words.replaceFirstChar { it.lowercase() }
        }
        // busy.value is passed to both buttons, so they show the same busy state while a submit is
        // running.
        MBtn(label, "checkmark", true, busy = busy.value) {
            submitPayment(
                n = n,
                tool = tool,
                startDay = startDay,
                scope = scope,
                to = to,
                from = from,
                busy = busy,
                said = said,
                clock = clock,
                files = files,
                scheduling = scheduling,
                sent = sent,
                reference = reference,
                key = key,
                addTo = addTo,
                noCheckPayee = noCheckPayee,
                checkId = checkId,
                checkedPayee = checkedPayee,
                remitEmail = remitEmail,
                remitOn = remitOn,
                remitMessage = remitMessage,
                repeatOn = repeatOn,
                every = every,
                until = until,
                untilDay = untilDay,
                count = count,
                failWords = failWords,
                done = done,
                sentWhen = sentWhen,
                step = step,
                pollJob = pollJob,
                payState = payState,
                paidAt = paidAt,
                tools = tools,
                got = got,
                book = book,
                leftovers = leftovers,
                schedules = schedules,
                asking = asking,
                adding = adding,
                addAfterNo = addAfterNo,
            )
        }
        // Clears only asking and addTo. Every other entry the user made, such as the amount,
        // reference, files or schedule, is left as it was, so confirming again starts from the
        // same values.
        MBtn("Not yet", reversal = true, busy = busy.value) {
            asking.value = false
            addTo.value = false
        }
    }
}
