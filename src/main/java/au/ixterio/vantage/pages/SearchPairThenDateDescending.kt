/*
 * Orders record pairs with a wrapped comparator and breaks its ties by record date, newest first;
 * undated records count as Instant.MIN, so they sort after dated ones.
 */
package au.ixterio.vantage.pages

import java.time.Instant
import kotlin.comparisons.compareValues

// SearchPairThenDateDescending: after the previous comparator, tie-break pairs newest-date-first.
internal class SearchPairThenDateDescending<T>(private val previous: Comparator<Pair<SRecord, Comparable<T>>>) :
    Comparator<Pair<SRecord, Comparable<T>>> {
    override fun compare(a: Pair<SRecord, Comparable<T>>, b: Pair<SRecord, Comparable<T>>): Int {
        val primary = previous.compare(a, b)
        // Passing b before a reverses the order, so with equal scores a record from yesterday
        // sorts before one from last week.
        return if (primary != 0) primary else compareValues(b.first.date ?: Instant.MIN, a.first.date ?: Instant.MIN)
    }
}
