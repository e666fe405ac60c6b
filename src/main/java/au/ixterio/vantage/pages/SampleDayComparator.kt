package au.ixterio.vantage.pages

/** Orders bookings by their `at` value, ascending. */
private class SampleDayComparator : Comparator<Tables.Booking> {
    /**
     * Equal times compare as zero, so a stable sort keeps their order.
     */
    override fun compare(a: Tables.Booking, b: Tables.Booking) = compareValues(a.at, b.at)
}
