package au.ixterio.vantage.pages

/// One app, holding the accounts connected into it.
class MsgApp(val app: String, val accounts: List<MsgAccount>) {
    /**
     * Zero when the app holds no accounts.
     */
    val unread: Int get() = accounts.sumOf { it.unread }
}
