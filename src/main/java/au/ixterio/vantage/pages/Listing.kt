package au.ixterio.vantage.pages

/**
 * The mail listing: connection state, the address and its health, any problem,
 * when it was last checked, and the groups, messages and addresses.
 */
class Listing(
    val connected: Boolean,
    val address: String?,
    val health: String?,
    val problem: String?,
    val lastChecked: Double?,
    val groups: List<MailGroup>,
    val messages: List<MailItem>,
    val addresses: List<MailAddress>,
)
