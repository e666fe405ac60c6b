/*
 * Orders bookings by ascending time, comparing their at values with compareValues.
 */
package au.ixterio.vantage.pages

import java.util.Comparator

internal class TablePageAtComparator4 : Comparator<Tables.Booking>
{
    override fun compare(a: Tables.Booking, b: Tables.Booking): Int = compareValues(a.at, b.at)
}
