package au.ixterio.vantage.pages

// groups follow Mail.order; ids not in it go just before the last known one
class ShownOrderComparator : Comparator<MailGroup> {
    override fun compare(a: MailGroup, b: MailGroup): Int {
        fun rank(id: String): Double {
            val i = Mail.order.indexOf(id)
            // Unknown ids sit between the last two: with four known, rank 2.5.
            return if (i < 0) Mail.order.size - 1.5 else i.toDouble()
        }
        return compareValues(rank(a.id), rank(b.id))
    }
}
