package au.ixterio.vantage.pages

import java.util.Comparator

/** Orders bookings by their time. */
internal class TablePageAtComparator5 : Comparator<Tables.Booking>
{
    /**
     * An earlier time compares below a later one, giving ascending order.
     */
    override fun compare(a: Tables.Booking, b: Tables.Booking): Int = compareValues(a.at, b.at)
}
