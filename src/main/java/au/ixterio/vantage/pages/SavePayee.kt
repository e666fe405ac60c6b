package au.ixterio.vantage.pages

/**
 * Save a payee: edits [old] under its id when given, otherwise adds a new payee
 * with [body] as its data.
 */
internal suspend fun savePayee(
    old: MoneySend.Payee?,
    t: MoneyAccounts.Tool,
    body: Map<String, String>,
): MoneySend.Answer<MoneySend.Done> =
    if (old != null) MoneySend.act(t.kind, t.name, "payeeedit", body, "payees/${old.id}/edit")
    else MoneySend.act(t.kind, t.name, "payee", body)
