/*
 * Builds a money transfer from the screen's Compose state, submits it, and writes the answer back
 * into that state. send checks that a destination, a source account and an amount are all set and
 * that no send is already running. It then marks the screen busy, starts the clock and launches
 * sendMoney in the given scope. sendMoney builds a "pay" request for a payee or a "move" request
 * between own accounts and calls MoneySend.act. It clears busy and then either offers to add the
 * tool, shows words with the card still open, or finishes the step as fail, send or schedule.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * send sets this to true to block a second press, and sendMoney sets it back to false once
 * MoneySend.act has returned.
 */
internal fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun setFailWords(s: MutableState<String?>, v: String?) { s.value = v }

private fun setDone(s: MutableState<MoneySend.Done?>, v: MoneySend.Done?) { s.value = v }

private fun setStep(s: MutableState<String>, v: String) { s.value = v }

/**
 * These readers run inside the coroutine that send launches, so a request gets whatever the states
 * hold when its map is built, not what they held at the press.
 */
private fun readReference(s: MutableState<String>): String = s.value

private fun readKey(s: MutableState<String>): String = s.value

private fun readAddTo(s: MutableState<Boolean>): Boolean = s.value

private fun readNoCheckPayee(s: MutableState<String?>): String? = s.value

private fun readCheckId(s: MutableState<String?>): String? = s.value

private fun readCheckedPayee(s: MutableState<String?>): String? = s.value

private fun readRemitEmail(s: MutableState<String>): String = s.value

private fun readRemitOn(s: MutableState<Boolean>): Boolean = s.value

private fun readRemitMessage(s: MutableState<String>): String = s.value

private fun readRepeatOn(s: MutableState<Boolean>): Boolean = s.value

private fun readEvery(s: MutableState<String>): String = s.value

private fun readUntil(s: MutableState<String>): String = s.value

private fun readUntilDay(s: MutableState<LocalDate>): LocalDate = s.value

private fun readCount(s: MutableState<String>): String = s.value

/**
 * send uses this to clear the previous words before a new attempt.
 */
internal fun setSaid(s: MutableState<String?>, v: String?) { s.value = v }

private fun setAsking(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Only the send-time values come in as plain arguments; the rest are read from or written to the
 * shared states. Two states are touched after the answer only in some branches: doneState only on
 * Ok, saidState only on a lost No.
 */
internal suspend fun sendMoney(
    target: MoneySend.To, from: MoneySend.Acct, amount: String,
    files: SnapshotStateList<MoneySend.Attach>, scheduling: Boolean, start: String,
    payTool: MoneyAccounts.Tool,
    sent: () -> Unit,
    referenceState: MutableState<String>,
    keyState: MutableState<String>,
    addToState: MutableState<Boolean>,
    noCheckPayeeState: MutableState<String?>,
    checkIdState: MutableState<String?>,
    checkedPayeeState: MutableState<String?>,
    remitEmailState: MutableState<String>,
    remitOnState: MutableState<Boolean>,
    remitMessageState: MutableState<String>,
    repeatOnState: MutableState<Boolean>,
    everyState: MutableState<String>,
    untilState: MutableState<String>,
    untilDayState: MutableState<LocalDate>,
    countState: MutableState<String>,
    busyState: MutableState<Boolean>,
    failWordsState: MutableState<String?>,
    doneState: MutableState<MoneySend.Done?>,
    sentWhenState: MutableState<String>,
    stepState: MutableState<String>,
    clockState: MutableState<RingClock>,
    scope: CoroutineScope,
    pollJobState: MutableState<Job?>,
    payStateState: MutableState<String?>,
    paidAtState: MutableState<String?>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    schedulesState: MutableState<List<MoneySend.Schedule>>,
    askingState: MutableState<Boolean>,
    addingState: MutableState<String?>,
    addAfterNoState: MutableState<Boolean>,
    saidState: MutableState<String?>,
) {
    // The key is sent with every request so a repeated send can be recognised.
    val answer = when (target) {
        is MoneySend.To.ToPayee -> {
            // The amount comes from send already formatted with two decimals and a dot.
            val f = mutableMapOf<String, String>(
                "from" to from.own.id, "amount" to amount, "currency" to target.way.currency,
                "reference" to readReference(referenceState),
                "key" to readKey(keyState)
            )
            // A payee in the book is named by its book id. Any other payee is named by its payee
            // id together with the chosen way.
            if (target.payee.inBook) {
                f["book"] = target.payee.id
                // the way is named only when the payee has more than one
                if (target.payee.ways.size > 1) f["way"] = target.way.id
                if (readAddTo(addToState)) {
                    f["addTo"] = "yes"
                    val nc = readNoCheckPayee(noCheckPayeeState)
                    // noCheck is only considered when the payee is being added. It is confirmed
                    // either when the stored no-check payee is this payee or when the way is a
                    // PayID.
                    if (nc == target.payee.id || target.way.isPayID) f["noCheck"] = "confirmed"
                }
            } else {
                f["payee"] = target.payee.id
                f["to"] = target.way.id
            }
            // the check id is sent only for the payee it was made for
            val c = readCheckId(checkIdState)
            // For example, a check id "c1" made while payee "p1" was checked is left out when the
            // target is "p2".
            if (c != null && target.payee.id == readCheckedPayee(checkedPayeeState)) f["check"] = c
            val em = readRemitEmail(remitEmailState).trim()
            // Whitespace is trimmed, and a blank address adds no field.
            if (em.isNotEmpty()) f["email"] = em
            if (readRemitOn(remitOnState)) {
                f["remit"] = "yes"
                val msg = readRemitMessage(remitMessageState).trim().ifEmpty { null }
                // A message that is empty after trimming is dropped, and a longer one is cut to
                // its first 600 characters.
                if (msg != null) f["message"] = msg.take(600)
                // Each attachment becomes an object holding its name and its Base64 bytes, and the
                // whole array goes into one field as JSON text.
                if (files.isNotEmpty()) f["files"] = JsonArray(files.map { att ->
                    buildJsonObject {
                        put("filename", att.name)
                        put("content", Base64.getEncoder().encodeToString(att.bytes))
                    }
                }).toString()
            }
            if (scheduling) {
                f["when"] = start
                // The repeat object always has every. With until "date" it adds the ISO date, and
                // with "count" it adds the number only if the text parses as an Int. So a count of
                // "3x" leaves just every.
                if (readRepeatOn(repeatOnState)) f["repeat"] = buildJsonObject {
                    put("every", readEvery(everyState))
                    if (readUntil(untilState) == "date") put("until", readUntilDay(untilDayState).toString())
                    else if (readUntil(untilState) == "count") readCount(countState).toIntOrNull()?.let { put("count", it) }
                }.toString()
            }
            // Both branches pass the tool's kind and name, and only the action word and the fields
            // differ.
            MoneySend.act(payTool.kind, payTool.name, "pay", f)
        }
        is MoneySend.To.ToOwn -> MoneySend.act(payTool.kind, payTool.name, "move", mapOf(
            "from" to from.own.id, "to" to target.own.own.id, "amount" to amount,
            "currency" to target.own.own.currency, "reference" to readReference(referenceState),
            "key" to readKey(keyState)
        ))
    }
    // Busy is cleared before any outcome is applied, so the button works again whichever branch
    // follows.
    setBusy(busyState, false)
    when (answer) {
        is MoneySend.Answer.No -> {
            // A No answer takes one of three paths: the tool isn't set up, no verdict came back,
            // or a real failure that ends the step.
            if (answer.notIn != null) {
                // the tool is not set up yet: offer to add it and send again
                setClock(clockState, RingClock())
                setAsking(askingState, false)
                // addAfterNo marks that the add was offered because of this refusal.
                setAdding(addingState, MoneySend.short(payTool.kind, payTool.name))
                setAddAfterNo(addAfterNoState, true)
            } else if (answer.lost) {
                // no verdict came back: show the words and keep the card open
                setClock(clockState, RingClock())
                setAsking(askingState, false)
                setSaid(saidState, answer.words)
            } else {
                // Only a definite refusal moves the step to done, so the other two No paths leave
                // the card where it was.
                setFailWords(failWordsState, answer.words); setStep(stepState, "done")
                answered(clockState, "fail")
            }
        }
        is MoneySend.Answer.Ok -> {
            val d = answer.value
            // Only "declined" and "failed" count as failure. Their note is shown, yet the step
            // still finishes as done.
            val failed = d.state == "declined" || d.state == "failed"
            if (failed) setFailWords(failWordsState, d.note)
            setDone(doneState, d); setSentWhen(sentWhenState, start); setStep(stepState, "done")
            sent()
            // For example, state "pending" with done "scheduled" rings "schedule", while state
            // "failed" rings "fail" whatever done says.
            answered(clockState, when {
                failed -> "fail"
                d.done == "scheduled" -> "schedule"
                else -> "send"
            })
            // follow the state of an immediate payment to a payee
            val id = d.id
            // Failed, scheduled or id-less payments are not polled, nor own-account moves; a move that
            // arrived reads as paid.
            if (!failed && (target is MoneySend.To.ToPayee || d.state == "arrived") && d.done != "scheduled" && id != null)
                // For example, an own-account move with state "arrived" and an id is polled, while
                // one with state "pending" is not. A payee payment with state "pending" and an id
                // is polled.
                startPoll(scope, pollJobState, payStateState, clockState, paidAtState, payTool.kind, id, d.state)
            // the payee was added to the book, so reload it
            if (d.added) loadBook(tools, got, book, leftovers)
            // If MoneySend.schedules returns null, the shown list keeps its old value.
            if (d.done == "scheduled") MoneySend.schedules()?.let { setSchedules(schedulesState, it) }
        }
    }
}

/**
 * Sends what the review shows: [n] from the chosen account to the chosen payee or account, now or
 * from [startDay]. The clock starts with the press; the answer and the poll come in sendMoney.
 */
internal fun send(
    tool: MoneyAccounts.Tool, startDay: LocalDate?, scope: CoroutineScope,
    to: MutableState<MoneySend.To?>, from: MutableState<MoneySend.Acct?>,
    busy: MutableState<Boolean>, said: MutableState<String?>, clock: MutableState<RingClock>,
    files: SnapshotStateList<MoneySend.Attach>, scheduling: Boolean, sent: () -> Unit,
    reference: MutableState<String>, key: MutableState<String>, addTo: MutableState<Boolean>,
    noCheckPayee: MutableState<String?>, checkId: MutableState<String?>, checkedPayee: MutableState<String?>,
    remitEmail: MutableState<String>, remitOn: MutableState<Boolean>, remitMessage: MutableState<String>,
    repeatOn: MutableState<Boolean>, every: MutableState<String>, until: MutableState<String>,
    untilDay: MutableState<LocalDate>, count: MutableState<String>, failWords: MutableState<String?>,
    done: MutableState<MoneySend.Done?>, sentWhen: MutableState<String>, step: MutableState<String>,
    pollJob: MutableState<Job?>, payState: MutableState<String?>, paidAt: MutableState<String?>,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>, leftovers: MutableState<List<MoneySend.Leftover>>,
    schedules: MutableState<List<MoneySend.Schedule>>, asking: MutableState<Boolean>,
    adding: MutableState<String?>, addAfterNo: MutableState<Boolean>, n: Double?,
) {
    // A missing target, account or amount ends the press silently, before busy is set.
    val t = to.value ?: return
    val f = from.value ?: return
    val amount = n ?: return
    // This check and the set that follows it run on the caller's thread before the launch, which
    // stops a second press from starting another request.
    if (busy.value) return
    setBusy(busy, true); setSaid(said, null)
    // The clock is reset with its start at this moment, and sendMoney may replace it or finish it
    // later.
    clock.value = RingClock(start = System.nanoTime())
    // With no start day the send uses MoneySend.today(). The same text goes out as "when" for
    // scheduled sends and is saved as the sent time.
    val start = (startDay ?: MoneySend.today()).toString()
    scope.launch {
        // Locale.ROOT keeps a dot as the decimal mark on every device locale, so 5.5 is sent as
        // "5.50".
        sendMoney(t, f, String.format(java.util.Locale.ROOT, "%.2f", amount), files, scheduling, start, tool, sent,
            reference, key, addTo, noCheckPayee, checkId, checkedPayee, remitEmail, remitOn, remitMessage,
            repeatOn, every, until, untilDay, count, busy, failWords, done, sentWhen, step, clock, scope,
            pollJob, payState, paidAt, tools, got, book, leftovers, schedules, asking, adding, addAfterNo, said)
    }
}
