package au.ixterio.vantage.pages

/** Asks the provider link to refresh the accounts of the given tool. */
suspend fun refreshBank(bank: MoneyAccounts.BankLink, tool: MoneyAccounts.Tool) {
    // Only the tool's kind is passed, not any single account.
    bank.refresh(tool.kind)
}
