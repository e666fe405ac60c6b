/*
 * Orders Person values in ascending order of their shown property, using compareValues.
 */
package au.ixterio.vantage.pages

private class InboxPageSortedByShownComparator : Comparator<Person> {
    override fun compare(a: Person, b: Person): Int = compareValues(a.shown, b.shown)
}
