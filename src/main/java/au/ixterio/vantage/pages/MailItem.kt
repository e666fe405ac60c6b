package au.ixterio.vantage.pages

// one row in the mail list
class MailItem(
    val id: String,
    val from: Person?,
    val subject: String,
    val at: String?,
    val gist: String,
    val group: String,
    val reply: Boolean,
    val unread: Boolean,
    val answered: Boolean,
    val linkIcon: String?,
    val linkLabel: String?,
    val cameTo: String?,
    val sent: SentInfo?,
)
