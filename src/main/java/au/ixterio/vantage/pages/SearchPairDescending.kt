package au.ixterio.vantage.pages

import kotlin.comparisons.compareValues

// SearchPairDescending: order pairs by their second component, highest first.
internal class SearchPairDescending<T> : Comparator<Pair<SRecord, Comparable<T>>> {
    /**
     * Arguments are swapped so larger values sort first, reversing natural order.
     */
    override fun compare(a: Pair<SRecord, Comparable<T>>, b: Pair<SRecord, Comparable<T>>): Int =
        compareValues(b.second, a.second)
}
