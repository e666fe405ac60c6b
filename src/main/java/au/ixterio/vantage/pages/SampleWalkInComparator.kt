/*
 * Orders tables by their seats value, ascending, using compareValues on seats.
 */
package au.ixterio.vantage.pages

private class SampleWalkInComparator : Comparator<Tables.Table> {
    override fun compare(a: Tables.Table, b: Tables.Table) = compareValues(a.seats, b.seats)
}
