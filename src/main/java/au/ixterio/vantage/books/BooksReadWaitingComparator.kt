/*
 * Orders entries by date in reverse, because passing b before a to compareValues flips the natural
 * ascending order.
 */
package au.ixterio.vantage.books

/** Newest date first. */
class BooksReadWaitingComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int {
        return compareValues(b.date, a.date)
    }
}
