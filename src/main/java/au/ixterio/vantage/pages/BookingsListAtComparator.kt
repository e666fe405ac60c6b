package au.ixterio.vantage.pages

import java.util.Comparator

/** Orders bookings by their time. */
internal class BookingsListAtComparator : Comparator<Tables.Booking>
{
    /**
     * Equal times give zero, so a stable sort keeps their order.
     */
    override fun compare(a: Tables.Booking, b: Tables.Booking): Int = compareValues(a.at, b.at)
}
