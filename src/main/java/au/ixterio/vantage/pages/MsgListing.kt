/*
 * Holds the parsed apps and conversations, with lookups that return null when nothing matches.
 */
package au.ixterio.vantage.pages

/// The page's whole answer, parsed.
class MsgListing(val apps: List<MsgApp>, val conversations: List<MsgConversation>) {
    /**
     * Searches every app's accounts, and the first id match wins.
     */
    fun account(id: String): MsgAccount? = apps.flatMap { it.accounts }.find { it.id == id }
    fun app(id: String): MsgApp? = apps.find { it.app == id }
}
