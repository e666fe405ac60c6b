/*
 * Orders tables by their seats value, smallest first, via compareValues.
 */
package au.ixterio.vantage.pages

private class SampleTimesComparator : Comparator<Tables.Table> {
    override fun compare(a: Tables.Table, b: Tables.Table) = compareValues(a.seats, b.seats)
}
