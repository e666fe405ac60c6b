package au.ixterio.vantage.pages

// a group of mail with its message counts
class MailGroup(
    val id: String,
    val name: String,
    val count: Int,
    val unread: Int,
)
