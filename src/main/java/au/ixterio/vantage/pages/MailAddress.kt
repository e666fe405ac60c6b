package au.ixterio.vantage.pages

// a mail address with its message counts
class MailAddress(
    val address: String,
    val name: String?,
    val count: Int,
    val unread: Int,
    val provider: String? = null,
) {
    val local: String get() = address.substringBefore("@") + "@"
}
