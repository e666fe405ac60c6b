package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Fetches the payees of every money tool, sorts them into payees and failures,
// then loads the book, schedules, transfers and, with an Airwallex tool, the clients.
private suspend fun moneySendPageLoad(
    airwallex: MoneyAccounts.Tool?,
    pid: PayIDNew,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    unread: MutableState<List<String>>,
    problem: MutableState<String?>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    schedules: MutableState<List<MoneySend.Schedule>>,
    transfers: MutableState<List<MoneySend.Transfer>>,
    loaded: MutableState<Boolean>
) {
    // every tool is asked at once, then the answers are awaited in order
    val answers = coroutineScope {
        tools.map { t -> t to async { fetchAnswer(t) } }
            .map { (t, answer) -> t to answer.await() }
    }

    // Keyed by kind, so a later tool of the same kind overwrites an earlier one.
    val have = mutableMapOf<String, MoneySend.Payees>()
    val miss = mutableListOf<String>()
    var cause: String? = null
    for ((t, answer) in answers) {
        when (answer) {
            is MoneySend.Answer.Ok -> have[t.kind] = answer.value
            is MoneySend.Answer.No -> {
                miss.add(MoneySend.short_(t.kind, t.name))
                // Only the first failure's words are kept; later ones are dropped.
                if (cause == null) cause = answer.words
            }
        }
    }
    got.value = have
    unread.value = miss
    // An error shows only when no tool answered at all; partial success keeps the page clean.
    problem.value = if (have.isEmpty()) cause else null

    val owed = loadBook(tools, got, book, leftovers)
    // A book error never replaces an earlier problem.
    if (owed != null) { if (problem.value == null) problem.value = owed }
    schedules.value = MoneySend.schedules()
    transfers.value = MoneySend.transfers()

    // without an Airwallex tool there are no clients to load
    if (airwallex == null) { loaded.value = true; return }

    val clients = MoneySend.clients()
    pid.clients = clients
    // A null client list marks the clients as unread.
    pid.unread = clients == null
    loaded.value = true
}
