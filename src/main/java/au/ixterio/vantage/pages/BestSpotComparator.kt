package au.ixterio.vantage.pages

// ── comparators ─────────────────────────────────────────────

/**
 * BestSpotComparator ranks spots by their calculated bestScore(at).
 */
class BestSpotComparator(private val at: String?) : Comparator<MoneyAccounts.Spot> {
    /**
     * Each comparison recomputes bestScore for both spots against the same fixed at.
     */
    override fun compare(a: MoneyAccounts.Spot, b: MoneyAccounts.Spot): Int =
        compareValues(bestScore(at, a), bestScore(at, b))   // most negative first
}

/**
 * A route from overseas adds 10, and the other two rules add at most 2 together, so every
 * local route ranks before any overseas one. A local route in the home country on a
 * single-currency account scores 0, while a SWIFT route on a shared account abroad scores
 * 12.
 */
internal fun bestScore(at: String?, s: MoneyAccounts.Spot): Int =
            (if (s.local) 0 else 10) +
                (if (at != null && s.account.country == at) 0 else 1) +
                (if (s.account.currencies.size == 1) 0 else 1)
