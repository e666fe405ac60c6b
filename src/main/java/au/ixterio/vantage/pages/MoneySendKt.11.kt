package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.pages.MoneyAccounts.Tool
import au.ixterio.vantage.pages.MoneySend.Acct
import au.ixterio.vantage.pages.MoneySend.Leftover
import au.ixterio.vantage.pages.MoneySend.Payees
import au.ixterio.vantage.pages.MoneySend.To
import au.ixterio.vantage.pages.MoneySend.Transfer
import kotlinx.coroutines.Job

/**
 * Each helper reads or writes one Compose MutableState; a write notifies its readers, so any
 * composable that reads the value recomposes.
 */
private fun setTick(tickDelegate: MutableState<Double>, d: Double) {
    tickDelegate.value = d
}

private fun getPayState(payStateDelegate: MutableState<String>): String = payStateDelegate.value

private fun setPayState(payStateDelegate: MutableState<String>, s: String) {
    payStateDelegate.value = s
}

private fun getPaidAt(paidAtDelegate: MutableState<String>): String = paidAtDelegate.value

private fun setPaidAt(paidAtDelegate: MutableState<String>, s: String) {
    paidAtDelegate.value = s
}

private fun getPollJob(pollJobDelegate: MutableState<Job>): Job = pollJobDelegate.value

/**
 * This only replaces the stored Job and does not cancel the previous one, so a poll still running
 * keeps running unless it is cancelled before this call.
 */
private fun setPollJob(pollJobDelegate: MutableState<Job>, j: Job) {
    pollJobDelegate.value = j
}

private fun getFailWords(failWordsDelegate: MutableState<String>): String = failWordsDelegate.value

private fun setFailWords(failWordsDelegate: MutableState<String>, s: String) {
    failWordsDelegate.value = s
}

private fun getAskSched(askSchedDelegate: MutableState<Pair<String, String>>): Pair<String, String> = askSchedDelegate.value

private fun setAskSched(askSchedDelegate: MutableState<Pair<String, String>>, p: Pair<String, String>) {
    askSchedDelegate.value = p
}

private fun getTransfers(transfersDelegate: MutableState<List<Transfer>>): List<Transfer> = transfersDelegate.value

private fun setTransfers(transfersDelegate: MutableState<List<Transfer>>, t: List<Transfer>) {
    transfersDelegate.value = t
}

private fun getOpened(openedDelegate: MutableState<Transfer?>): Transfer? = openedDelegate.value

private fun setOpened(openedDelegate: MutableState<Transfer?>, t: Transfer?) {
    openedDelegate.value = t
}

private fun getOpenedFrom(openedFromDelegate: MutableState<String>): String = openedFromDelegate.value

private fun setOpenedFrom(openedFromDelegate: MutableState<String>, s: String) {
    openedFromDelegate.value = s
}

private fun getTJob(tJobDelegate: MutableState<Job>): Job = tJobDelegate.value

/**
 * As with setPollJob, the old Job is overwritten here without being cancelled.
 */
private fun setTJob(tJobDelegate: MutableState<Job>, j: Job) {
    tJobDelegate.value = j
}

private fun getOpenedLive(openedLiveDelegate: MutableState<Boolean>): Boolean = openedLiveDelegate.value

private fun setOpenedLive(openedLiveDelegate: MutableState<Boolean>, b: Boolean) {
    openedLiveDelegate.value = b
}

private fun getLeftovers(leftoversDelegate: MutableState<List<Leftover>>): List<Leftover> = leftoversDelegate.value

private fun setLeftovers(leftoversDelegate: MutableState<List<Leftover>>, l: List<Leftover>) {
    leftoversDelegate.value = l
}

private fun getRemoving(removingDelegate: MutableState<Leftover?>): Leftover? = removingDelegate.value

private fun setRemoving(removingDelegate: MutableState<Leftover?>, l: Leftover?) {
    removingDelegate.value = l
}

private fun getNoCheckOK(noCheckOKDelegate: MutableState<Boolean>): Boolean = noCheckOKDelegate.value

private fun setNoCheckOK(noCheckOKDelegate: MutableState<Boolean>, b: Boolean) {
    noCheckOKDelegate.value = b
}

private fun getNoCheckPayee(noCheckPayeeDelegate: MutableState<String>): String = noCheckPayeeDelegate.value

private fun setNoCheckPayee(noCheckPayeeDelegate: MutableState<String>, s: String) {
    noCheckPayeeDelegate.value = s
}

/** flatten the cached payees of every tool into sendable accounts */
private fun accountsNow(
    tools: List<Tool>,
    gotDelegate: MutableState<Map<String, Payees>>,
): List<Acct> = tools.flatMap { t -> (getGot(gotDelegate)[t.kind]?.accounts ?: emptyList())
    .map { Acct(t.kind, t.name, it) } }

/** the tool owning the AUD account with the highest balance, preferring
 *  kinds that are name-checked; falls back to the first tool */
private fun saveToolNow(
    tools: List<Tool>,
    gotDelegate: MutableState<Map<String, Payees>>,
): Tool {
    // The currency match is an exact, case-sensitive comparison with "AUD"; accounts in any other
    // currency never decide the tool.
    val aud = accountsNow(tools, gotDelegate).filter { it.own.currency == "AUD" }
    // maxByOrNull gives null on an empty list, so the second search runs only when no name-checked
    // AUD account exists. On ties the first account in tool order wins. For example, with A in
    // noNameCheck holding 500 AUD and B holding 100 AUD, B is chosen.
    val k = (aud.filter { it.kind !in MoneySend.noNameCheck }.maxByOrNull { it.own.balance }
        ?: aud.maxByOrNull { it.own.balance })?.kind
    // With no AUD account k is null and the first tool is returned; an empty tools list throws
    // IndexOutOfBoundsException.
    return tools.firstOrNull { it.kind == k } ?: tools[0]
}

/** source accounts for a destination: another account of the same tool and
 *  currency for an own account, or same-currency accounts whose kind the
 *  payee's way accepts */
private fun choices(
    tools: List<Tool>,
    gotDelegate: MutableState<Map<String, Payees>>,
    t: To,
): List<Acct> = when (t) {
    is To.ToOwn -> accountsNow(tools, gotDelegate).filter { it.kind == t.own.kind && it.own.currency == t.own.own.currency && it.own.id != t.own.own.id }
    is To.ToPayee -> accountsNow(tools, gotDelegate).filter { it.own.currency == t.way.currency && t.way.payable(it.kind) }
}
