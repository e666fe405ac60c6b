package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Pulls a remittance file down and opens it. A failure says so plainly rather than doing nothing. */
suspend fun loadRemitFile(tool: MoneyAccounts.Tool, f: MoneyAccounts.RemitFile, fetching: MutableState<Boolean>, fileNote: MutableState<String?>) {
    // A null result means no file came back.
    val fetched = MoneySend.remitFile(tool.kind, f.id)
    // Cleared whether or not a file arrived, so the busy flag ends.
    fetching.value = false
    if (fetched != null) MoneySend.openTemp(fetched.first, fetched.second)
    else fileNote.value = "That file couldn't be opened just now. Try again."
}
