package au.ixterio.vantage.pages

// one opened mail: the list item together with its loaded body and attachments
class Message(
    val item: MailItem,
    val to: Person?,
    val text: String,
    val html: String?,
    val check: String?,
    val attachments: List<Attachment>,
)
