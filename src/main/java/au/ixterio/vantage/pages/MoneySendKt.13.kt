package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

private fun removeLeftover(scope: CoroutineScope,
    busy: MutableState<Boolean>, said: MutableState<String?>, told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>, leftovers: MutableState<List<MoneySend.Leftover>>,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>, l: MoneySend.Leftover
) {
    // Ignore taps while a call is in flight.
    if (busy.value) return
    busy.value = true; said.value = null; told.value = null
    val bank = MoneySend.short_(l.kind, l.toolName ?: l.kind)
    scope.launch {
        // NonCancellable lets the remote removal finish even if the scope is cancelled partway
        // through the call.
        val r = withContext(NonCancellable) { MoneySend.takeOut(l, bank) }
        // Cleared on both outcomes.
        removing.value = null
        when (r) {
            is MoneySend.Answer.Ok -> {
                leftovers.value = leftovers.value.filter { x -> x.id != l.id }
                told.value = r.value.note ?: "Taken out of ${bank}."
                loadBook(tools, got, book, leftovers)
            }
            is MoneySend.Answer.No -> said.value = r.words
        }
        busy.value = false
    }
}

private fun check(
    scope: CoroutineScope,
    busy: MutableState<Boolean>, said: MutableState<String?>,
    newName: MutableState<String>, newBsb: MutableState<String>,
    newAccount: MutableState<String>, newBusiness: MutableState<Boolean>,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Map<String, MoneySend.Payees>>,
    checked: MutableState<MoneySend.Done?>, noCheckOK: MutableState<Boolean>,
    bsb: String, account: String
) {
    if (busy.value) return
    busy.value = true; said.value = null
    val name0 = newName.value.trim()
    // Snapshot of the form, taken before the call so the comparison below can spot edits made
    // while waiting.
    val set = listOf(newName.value, newBsb.value, newAccount.value,
        newBusiness.value.toString())
    val t = saveToolNow(tools, got)
    scope.launch {
        // NonCancellable lets the check finish even if the scope is cancelled partway through the
        // call.
        val r = withContext(NonCancellable) {
            MoneySend.checkAccount(t, name0, bsb, account, newBusiness.value)
        }
        busy.value = false
        when (r) {
            is MoneySend.Answer.Ok ->
                // Accept only if the form still holds what was checked.
                if (set == listOf(newName.value, newBsb.value,
                        newAccount.value, newBusiness.value.toString())) {
                    checked.value = r.value; noCheckOK.value = false
                }
            is MoneySend.Answer.No -> said.value = r.words
        }
    }
}

// Stamps the answer time (at least 1100 ms) and its outcome on a running clock.
private fun answered(clock: MutableState<RingClock>, outcome: String) {
    if (clock.value.start == null) return
    // The floor means an answer after 400 ms is recorded as 1100 ms.
    clock.value = clock.value.copy(elapsed = max(clock.value.elapsed(), 1100.0), outcome = outcome)
}

private fun markPaid(clock: MutableState<RingClock>) {
    // Only the first paid time is kept.
    if (clock.value.start != null && clock.value.paid == null) {
        clock.value = clock.value.copy(paid = clock.value.elapsed())
    }
}

// Polls the payment every 2 seconds, at most 30 times, until it is paid or has failed.
private fun startPoll(
    scope: CoroutineScope, pollJob: MutableState<Job?>,
    payState: MutableState<String?>, clock: MutableState<RingClock>, paidAt: MutableState<String?>,
    kind: String, id: String, state: String
) {
    // Cancel any earlier poll so only one runs.
    pollJob.value?.cancel()
    payState.value = if (state == "arrived" || state == "paid") "paid" else "on its way"
    if (payState.value == "paid") { markPaid(clock); return }
    pollJob.value = scope.launch {
        // 30 rounds of 2000 ms give up after about 60 s, leaving payState at "on its way".
        repeat(30) {
            kotlinx.coroutines.delay(2000)
            val p = MoneySend.payment(kind, id)
            val s = p?.state
            // A missing payment or state just waits for the next round.
            if (p != null && s != null) {
                when (s) {
                    "paid" -> { payState.value = "paid"; paidAt.value = p.at; markPaid(clock); return@launch }
                    "didn't go", "sent back" -> { payState.value = s; return@launch }
                }
            }
        }
    }
}
