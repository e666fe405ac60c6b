package au.ixterio.vantage.pages

/**
 * Fetch the payee register of tool [t].
 */
internal suspend fun loadPayees(t: MoneyAccounts.Tool) = MoneySend.payees(t.kind, t.name)
