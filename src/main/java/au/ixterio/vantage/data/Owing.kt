package au.ixterio.vantage.data

/**
 * Totals are stored as given; nothing here derives them from rows.
 */
data class Owing(val rows: List<OwingRow>, val total: Double, val overdue: Double) {
    /** The overdue total under the name the ledger gives it. */
    constructor(total: Double, overdueTotal: Double, rows: List<OwingRow>) : this(rows, total, overdueTotal)
}
