package au.ixterio.vantage.pages

import java.time.LocalDate
import java.time.ZoneId

// SpendModel: the timeline model for the Spend page. It reads the spend items,
// groups them into the last twelve months (ending with the current, in-progress
// month) and describes them: running total, projected current month, peak,
// quietest and average month.

internal class SpendModel(items: List<AirwallexCards.Spend>, fallback: String?) {
    // The single currency to chart: the most frequent one, else the fallback, else AUD.
    val cur: String

    // The twelve month starts, earliest first, ending with the current month.
    val months: List<LocalDate>

    // Per-month totals and per-month transaction counts (same length as months);
    // byShop is the per-month merchant breakdown, largest amount first.
    val sums: List<Double>
    val counts: List<Int>
    val byShop: List<List<ShopSpend>>

    val total: Double // sum over the twelve months
    val pace: Double // projected total of the current month (== its running sum when not paced)
    val paceUsed: Boolean // true when the current month was actually paced

    val peak: Int // index of the highest finished month
    val quiet: Int? // index of the quietest finished month, or null when not meaningful
    val average: Double // mean over the finished months that saw any spend

    init {
        // Only money that actually left: paid and pending count toward spend;
        // refunds are left out.
        val counted = items.filter { (it.status == "paid" || it.status == "pending") && it.refund != true }

        // One currency to chart, so currencies are never blended into one total.
        cur = counted.groupBy { it.currency ?: fallback ?: "AUD" }.maxByOrNull { it.value.size }?.key ?: fallback ?: "AUD"

        // Read the date once, so the month list and the day-of-month pacing below agree even
        // across midnight.
        val today = LocalDate.now()
        val thisMonth = today.withDayOfMonth(1)
        months = (11 downTo 0).map { thisMonth.minusMonths(it.toLong()) }

        // Sum + count per month, then break that month down by merchant too.
        val s = ArrayList<Double>()
        val n = ArrayList<Int>()
        val shops = ArrayList<List<ShopSpend>>()
        for (m in months) {
            // Boundaries use the system time zone, so a month runs from local midnight on the 1st
            // to local midnight on the next 1st.
            val a = m.atStartOfDay(ZoneId.systemDefault())
            val e = m.plusMonths(1).atStartOfDay(ZoneId.systemDefault())
            val these = counted.filter {
                (it.currency ?: cur) == cur &&
                    CW.date(it.at)?.let { d -> !d.isBefore(a) && d.isBefore(e) } == true
            }
            s.add(these.sumOf { it.amount })
            n.add(these.size)
            shops.add(
                these.groupBy { it.merchant }
                    .map { (k, v) -> ShopSpend(k, v.sumOf { t -> t.amount }, v.size) }
                    .sortedByDescending { it.amount },
            )
        }
        sums = s
        counts = n
        byShop = shops
        total = sums.sum()

        val day = today.dayOfMonth
        val days = today.lengthOfMonth()
        val sofar = sums.last()
        // A history of single payments per month (one so far this month, and one in
        // every earlier month with spend) is not projected from the daily rate.
        val once = counts.last() == 1 && counts.dropLast(1).filter { it > 0 }.all { it == 1 }
        // Project the current month from its daily rate once at least three days
        // have passed and something was spent.
        if (day >= 3 && sofar > 0.0 && !once) {
            // For example, 300 spent by day 10 of a 30-day month projects 300 / 10 * 30 = 900.
            pace = sofar / day * days
            // Within 2% of the running sum (for example on the last day, where pace equals sofar),
            // the month is not treated as paced.
            paceUsed = pace > sofar * 1.02
        } else {
            pace = sofar
            paceUsed = false
        }

        // Peak over the finished months with spend; the current month when there are none.
        val done = sums.indices.toList().dropLast(1).filter { sums[it] > 0.0 }
        peak = done.maxByOrNull { sums[it] } ?: (sums.size - 1)

        // Quietest finished month, counted from the first month with any spend;
        // only offered when that span covers at least three months.
        val first = sums.indexOfFirst { it > 0.0 }.coerceAtLeast(0)
        // With no spend at all, first becomes 0. The span always stops before the current month,
        // so it is empty when spend starts only this month.
        val span = (first until maxOf(first, sums.size - 1)).toList()
        quiet = if (span.size >= 3) span.minByOrNull { sums[it] } else null

        // Average the months of that span where something was actually spent;
        // with none, show this month's spend on its own instead.
        val used = span.filter { sums[it] > 0 }
        average = if (used.isEmpty()) sofar else used.sumOf { sums[it] } / used.size
    }

    // The in-progress (current) month index.
    val last: Int get() = sums.size - 1
}
