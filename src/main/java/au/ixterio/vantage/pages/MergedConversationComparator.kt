/*
 * sorts conversations newest first, comparing b's last message time against a's.
 */
package au.ixterio.vantage.pages

import java.util.Comparator

class MergedConversationComparator<T>() : Comparator<MsgConversation> {
    override fun compare(a: MsgConversation, b: MsgConversation): Int = compareValues(b.last.at, a.last.at)
}
