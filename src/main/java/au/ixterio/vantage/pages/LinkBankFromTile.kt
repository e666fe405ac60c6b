package au.ixterio.vantage.pages

/** The provider's link flow, fired from a specific tile. */
suspend fun linkBankFromTile(bank: MoneyAccounts.BankLink, t: MoneyAccounts.Tool) {
    // Always passes false, unlike linkBank, which passes true on repeat links.
    bank.link(t.kind, false)
}
