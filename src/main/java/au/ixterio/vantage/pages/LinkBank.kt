package au.ixterio.vantage.pages

/** Runs a provider's link flow; on a repeat link it only manages the existing consent. */
suspend fun linkBank(bank: MoneyAccounts.BankLink, tool: MoneyAccounts.Tool, first: Boolean) {
    // The second argument is true only on a repeat link.
    bank.link(tool.kind, !first)
}
