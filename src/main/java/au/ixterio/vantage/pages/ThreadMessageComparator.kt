/*
 * sorts messages by their at value, earliest first.
 */
package au.ixterio.vantage.pages

import java.util.Comparator

class ThreadMessageComparator<T>() : Comparator<MsgMessage> {
    override fun compare(a: MsgMessage, b: MsgMessage): Int = compareValues(a.at, b.at)
}
