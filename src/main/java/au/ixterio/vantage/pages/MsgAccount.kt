package au.ixterio.vantage.pages

/// One connected account in a messaging app.
class MsgAccount(
    val id: String,
    val app: String,
    val label: String,
    val health: String, //"ok" when healthy
    val problem: String?,
    val unread: Int,
) {
    /**
     * Any other health, blank included, counts as not ok.
     */
    val ok: Boolean get() = health == "ok"
}
