package au.ixterio.vantage.pages

// ── comparators ─────────────────────────────────────────────

/**
 * BestSpotComparator ranks spots by their calculated bestScore(at).
 */
class BestSpotComparator(private val at: String) : Comparator<MoneyAccounts.Spot> {
    /**
     * Each comparison recomputes bestScore for both spots against the same fixed at.
     */
    override fun compare(a: MoneyAccounts.Spot, b: MoneyAccounts.Spot): Int =
        compareValues(bestScore(at, a), bestScore(at, b))   // most negative first
}
