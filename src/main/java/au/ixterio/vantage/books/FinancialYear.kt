/*
 * Maps epoch-second timestamps onto financial years bounded by midnight on 1 July in the MELBOURNE
 * zone, and splits each year into four Quarter spans.
 */
package au.ixterio.vantage.books

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

/** 1 July to 30 June. The year is named after where it starts. */
data class FinancialYear(val startYear: Int) {
    /**
     * For example, startYear 2023 gives 2023-24, and 2099 gives 2099-00.
     */
    val name: String get() = "$startYear-" + String.format(Locale.ROOT, "%02d", (startYear + 1) % 100)
    val starts: Double get() = stamp(startYear, 7, 1)
    val ends: Double get() = stamp(startYear + 1, 7, 1)

    fun holds(t: Double) = t >= starts && t < ends
    val quarters: List<Quarter> get() = listOf(
        Quarter(this, 1, 7), Quarter(this, 2, 10), Quarter(this, 3, 1), Quarter(this, 4, 4)
    )

    companion object {
        fun of(t: Double): FinancialYear {
            val d = Instant.ofEpochMilli((t * 1000).toLong()).atZone(MELBOURNE)
            // July or later starts that calendar year's span, so March 2024 falls in 2023.
            val startYear = if (d.monthValue >= 7) d.year else d.year - 1
            return FinancialYear(startYear)
        }
        val current: FinancialYear get() = of(System.currentTimeMillis() / 1000.0)
        // Only the first four characters are read, so 2023-24 parses as 2023.
        fun named(n: String): FinancialYear? = n.take(4).toIntOrNull()?.let { FinancialYear(it) }

        fun stamp(y: Int, m: Int, d: Int): Double =
            LocalDate.of(y, m, d).atStartOfDay(MELBOURNE).toEpochSecond().toDouble()
    }
}
