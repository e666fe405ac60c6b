/*
 * Records a ring's timings and outcome, and derives elapsed milliseconds plus later timestamps
 * delayed by outcome-specific amounts.
 */
package au.ixterio.vantage.pages

/** Timing and outcome bookkeeping for a ring — plain fields. */
data class RingClock(
    val start: Long? = null,
    val answer: Double? = null,
    val outcome: String = "send",
    val paid: Double? = null,
    val frozen: Double? = null,
) {
    fun elapsed() = start?.let { (System.nanoTime() - it) / 1_000_000.0 } ?: -1.0
    /**
     * Answer plus an outcome delay, for example answer 1000 with "fail" gives 1500; null without
     * answer.
     */
    val t0 get() = answer?.let { it + when (outcome) { "schedule" -> 700.0; "fail" -> 500.0; else -> 900.0 } }
    /**
     * The later of paid and t0 plus 600, or null when either is missing.
     */
    val arrive get() = if (paid != null) t0?.let { maxOf(paid, it + 600) } else null

    companion object { const val MIN_A = 1100.0 }
}
