package au.ixterio.vantage.books

import kotlin.math.abs

/**
 * The BAS worksheet summed from entries: sales and purchases with their
 * GST, and the net of the two GST sides.
 */
data class Bas(
    /** G1: total sales. */
    var g1: Double = 0.0,
    /** 1A: GST on sales. */
    var oneA: Double = 0.0,
    /** G11: total purchases. */
    var g11: Double = 0.0,
    /** 1B: GST on purchases. */
    var oneB: Double = 0.0,
    var unsorted: Int = 0,
    var moved: Double = 0.0,
    var toCheck: Int = 0,
) {
    /** Amount owing when positive. Refundable when negative. */
    val net get() = oneA - oneB
    /**
     * Zero counts as owing.
     */
    val owes get() = net >= 0

    companion object {
        fun of(entries: List<Entry>): Bas {
            val b = Bas()
            for (e in entries) {
                // Unsorted entries are only counted and add to no total.
                if (!e.sorted) { b.unsorted++; continue }
                // Ignored categories add their size to moved and stay out of G1 and G11.
                if (e.category in Category.ignored) { b.moved += abs(e.amount); continue }
                if (e.check) b.toCheck++
                if (e.isIn) {
                    b.g1 += e.amount
                    b.oneA += e.gst
                } else {
                    // Purchases add by size, so G11 grows whatever the entry's sign.
                    b.g11 += abs(e.amount)
                    b.oneB += e.gst
                }
            }
            return b
        }
    }
}
