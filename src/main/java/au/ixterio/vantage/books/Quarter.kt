/*
 * Computes a quarter's half-open span from its first month, with July to December in the start
 * year and the rest in the next.
 */
package au.ixterio.vantage.books

data class Quarter(val fy: FinancialYear, val n: Int, val fromMonth: Int) {
    private val year: Int get() = if (fromMonth >= 7) fy.startYear else fy.startYear + 1
    val starts: Double get() = FinancialYear.stamp(year, fromMonth, 1)
    /**
     * October wraps: 10 + 3 = 13, and % 12 gives January of the following year.
     */
    val ends: Double get() = if (fromMonth >= 10) FinancialYear.stamp(year + 1, (fromMonth + 3) % 12, 1)
        else FinancialYear.stamp(year, fromMonth + 3, 1)
    fun holds(t: Double) = t >= starts && t < ends
    val name: String get() = when (n) { 1 -> "Jul to Sep"; 2 -> "Oct to Dec"; 3 -> "Jan to Mar"; else -> "Apr to Jun" }
    val due: String get() = when (n) { 1 -> "28 October"; 2 -> "28 February"; 3 -> "28 April"; else -> "28 July" }
}
