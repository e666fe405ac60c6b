/*
 * Sorts mail summary lines newest first by comparing their at values in reverse.
 */
package au.ixterio.vantage.pages

// summary lines, latest first
class SummaryDescendingComparator : Comparator<Mail.SumLine> {
    override fun compare(a: Mail.SumLine, b: Mail.SumLine): Int =
        compareValues(b.at, a.at)
}
