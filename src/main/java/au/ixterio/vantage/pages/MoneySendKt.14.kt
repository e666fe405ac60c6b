/*
 * Runs the payment screen's two actions: changing an existing scheduled payment (pause, resume,
 * skip or cancel) and sending a new payment. Both return at once while the shared busy flag is
 * set, then clear the last error and make the server call inside a NonCancellable context. Results
 * go back into Compose state objects passed in by the caller. A send first packages every
 * attachment and stops if any fails. It then calls pay or payOne depending on the payee kind, and
 * either hands a pending payment to pollOne or resets the form.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun scheduleAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    ds: MoneyAccounts.Tool,
    askSched: MutableState<Pair<String, String>?>,
    schedules: MutableState<List<MoneySend.Schedule>?>,
    id: String,
    action: String,
    wording: String,
    verb: String,
    sc: MoneySend.Schedule
) {
    // A second tap while a call is running does nothing; busy is only cleared in the two answer
    // branches below.
    if (busy.value) return
    busy.value = true
    said.value = null
    told.value = null
    scope.launch {
        // NonCancellable keeps the server action from being abandoned if the scope is cancelled
        // partway through the call.
        val r = withContext(NonCancellable) {
            MoneySend.action(
                action,
                ds,
                if (action == "cancel") sc.kind else "",
                id
            )
        }
        // askSched is cleared on both outcomes, before the answer is checked.
        askSched.value = null
        when (r) {
            is MoneySend.Answer.Ok -> {
                if (action == "cancel")
                    // On cancel the schedule is dropped from the local list right away. For
                    // example, ids [a, b] with id b become [a]. If the refresh at the end of this
                    // branch returns null, this local edit is what stays.
                    schedules.value = schedules.value?.filterNot { it.id == id }
                // The server's note is preferred. Any action other than pause, resume or skip,
                // including cancel, falls back to the stop wording.
                val note = r.value.note
                    ?: when (action) {
                        "pause" -> "Paused."
                        "resume" -> "Resumed."
                        "skip" -> "Skipping the next one."
                        else -> "Stopped. Nothing more will be paid."
                    }
                told.value = note
                MoneySend.schedules()?.let { schedules.value = it }
                busy.value = false
            }
            is MoneySend.Answer.No -> {
                // On refusal the answer's words are shown and the schedule list is left as it was.
                said.value = r.words
                busy.value = false
            }
        }
    }
}

private fun send(
    ds: MoneyAccounts.Tool,
    today: LocalDate,
    scope: CoroutineScope,
    to: MutableState<MoneySend.To?>,
    from: MutableState<MoneySend.Acct?>,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    clock: MutableState<RingClock>,
    docs: SnapshotStateList<MoneySend.Attach>,
    up: Boolean,
    done: () -> Unit,
    ref: MutableState<String>,
    idem: MutableState<String>,
    addBook: MutableState<Boolean>,
    chk: MutableState<String>,
    checkId: MutableState<String>,
    names: MutableState<String>,
    address: MutableState<String>,
    remitOn: MutableState<Boolean>,
    text: MutableState<String>,
    every: MutableState<Boolean>,
    cadence: MutableState<String>,
    stopMode: MutableState<String>,
    stopOn: MutableState<LocalDate>,
    howMany: MutableState<String>,
    failText: MutableState<String>,
    sentState: MutableState<MoneySend.Done?>,
    sentAt: MutableState<String>,
    seen: MutableState<String?>,
    jobKept: MutableState<Job?>,
    statusText: MutableState<String?>,
    debitText: MutableState<String?>,
    ds2: List<MoneyAccounts.Tool>,
    cleared: MutableState<Map<String, MoneySend.Payees>?>,
    book: MutableState<List<MoneySend.Payee>?>,
    spare: MutableState<List<MoneySend.Leftover>?>,
    schedules: MutableState<List<MoneySend.Schedule>?>,
    ask: MutableState<Boolean>,
    call: MutableState<String?>,
    forgive: MutableState<Boolean>,
    amt: Double
) {
    // Both a payee and a source account must be chosen; without them this returns before busy is
    // set.
    val payee_ = to.value ?: return
    val acct_ = from.value ?: return
    if (busy.value) return
    busy.value = true
    said.value = null
    // Locale.ROOT keeps the decimal point a dot whatever the device locale: 12.5 becomes "12.50"
    // and 3.456 becomes "3.46".
    val money = String.format(Locale.ROOT, "%.2f", amt)
    val db = ds
    // The date is captured before launching, so sentAt records the day the send began.
    val stamp = today.toString()
    clock.value = RingClock(System.nanoTime())
    scope.launch {
        withContext(NonCancellable) {
            val attached = ArrayList<Pair<String, String>>()
            val failedFiles = ArrayList<String>()
            for (a in docs) {
                // Each attachment is downloaded and packaged. A timeout or a null part records the
                // file name and moves on, so every file is tried.
                val part = try {
                    attachSet(a.name, down(a.uri))
                } catch (_: TimeoutCancellationException) {
                    failedFiles.add(a.name)
                    continue
                }
                if (part == null) {
                    failedFiles.add(a.name)
                    continue
                }
                attached.add(part)
            }
            // Any failed file stops the payment. Only the first failed name is shown, and done()
            // is not called on this path.
            if (failedFiles.isNotEmpty()) {
                said.value = failedFiles.first()
            } else when (val r = when (payee_) {
                is MoneySend.To.Whoever -> {
                    // The up flag picks "schedule" or "send". Recurrence fields are sent only when
                    // every is set: until only for stop mode "On", and count only for "After". A
                    // non-numeric count becomes null. The same idem key is sent until a completed
                    // send replaces it.
                    MoneySend.pay(
                        payee_.who,
                        acct_.id,
                        money,
                        attached,
                        addBook.value,
                        ref.value.ifBlank { null },
                        chk.value.ifBlank { null },
                        checkId.value.ifBlank { null },
                        names.value.ifBlank { null },
                        address.value.ifBlank { null },
                        remitOn.value,
                        text.value.ifBlank { null },
                        db,
                        if (up) "schedule" else "send",
                        recurring = if (every.value) true else null,
                        every = if (every.value) cadence.value else null,
                        until = if (every.value && stopMode.value == "On") stopOn.value.toString() else null,
                        count = if (every.value && stopMode.value == "After")
                            howMany.value.toIntOrNull() else null,
                        onFail = failText.value.ifBlank { null },
                        waitKey = MoneySend.unseen(),
                        key = idem.value
                    )
                }
                is MoneySend.To.One -> {
                    // A single payee carries no schedule, address-book flag or key. The last flag
                    // is true when forgive is set or the payee's add is true.
                    MoneySend.payOne(
                        payee_.payee,
                        acct_.id,
                        money,
                        attached,
                        ref.value.ifBlank { null },
                        chk.value.ifBlank { null },
                        checkId.value.ifBlank { null },
                        names.value.ifBlank { null },
                        address.value.ifBlank { null },
                        remitOn.value,
                        text.value.ifBlank { null },
                        forgive.value || payee_.payee.add == true
                    )
                }
            }) {
                is MoneySend.Answer.Ok -> {
                    // An error inside an Ok answer is treated as a failure: it is shown, done()
                    // runs and the form keeps its values.
                    val fault = r.value.error
                    if (fault != null) {
                        said.value = fault
                        done()
                    } else if (r.value.waitKey != null) {
                        // Payment still pending: clear the form and poll for its outcome.
                        docs.clear()
                        seen.value = r.value.instrument ?: MoneySend.preferTool(ds2)?.id
                        ref.value = ""
                        chk.value = ""
                        names.value = ""
                        text.value = ""
                        // A fresh Job is stored before polling starts. Unlike a completed send,
                        // this branch keeps the address, remitOn and idem values.
                        jobKept.value = Job()
                        pollOne(scope, clock, sentState, statusText, debitText, sentAt, done, jobKept, r.value.waitKey, ds2, cleared, book, spare, schedules, ask, call, up)
                    } else {
                        docs.clear()
                        sentState.value = r.value.value
                        sentAt.value = stamp
                        ref.value = ""
                        chk.value = ""
                        names.value = ""
                        address.value = ""
                        remitOn.value = false
                        text.value = ""
                        // A new key from MoneySend.key(null) replaces the used one, but only after
                        // a completed send.
                        idem.value = MoneySend.key(null)
                        seen.value = r.value.instrument ?: MoneySend.preferTool(ds2)?.id
                        MoneySend.changed()
                        done()
                    }
                }
                is MoneySend.Answer.No -> {
                    // An Instrument mention selects that instrument and clears forgive. An
                    // Overdraft mention sets forgive and call, so a retry through payOne passes
                    // its last flag as true.
                    when (val mention = r.mention) {
                        is MoneySend.Mention.Instrument -> { seen.value = mention.instrument; forgive.value = false }
                        is MoneySend.Mention.Overdraft -> {
                            forgive.value = true
                            call.value = mention.call
                        }
                        else -> {}
                    }
                    said.value = r.words
                    done()
                }
            }
            // Busy is cleared once any branch above returns, including the attachment-failure
            // path.
            busy.value = false
        }
    }
}
