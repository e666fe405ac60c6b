package au.ixterio.vantage.pages

/// One prior message in a conversation.
class PastMsg(val id: String, val role: String, val text: String, val ts: Double, val channel: String) {
    /**
     * Only the role "user" counts as mine; any other role does not.
     */
    val fromMe: Boolean get() = role == "user"
}
