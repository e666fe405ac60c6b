package au.ixterio.vantage.pages

/// One conversation thread.
class MsgConversation(
    val id: String,
    val app: String,
    val account: String,
    val person: MsgPerson,
    val last: MsgLast,
    val unread: Boolean,
    val needs: Boolean,
    val count: Int,
    val group: Boolean = false,
    val want: String? = null,
    val short: String? = null,
    val draft: String? = null,
) {
    // A copy with new state; identity, person, want, short and draft are carried over.
    fun with(
        last: MsgLast = this.last, unread: Boolean = this.unread, needs: Boolean = this.needs,
        count: Int = this.count, group: Boolean = this.group,
    ) = MsgConversation(id, app, account, person, last, unread, needs, count, group, want, short, draft)
}
