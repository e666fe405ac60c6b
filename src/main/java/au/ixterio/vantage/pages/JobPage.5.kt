package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BCard
import java.time.LocalDate
import java.time.ZonedDateTime

// One side row per source of a money job: what it took this week, by currency,
// and whether it is still answering. Only shown when there is more than one source.
private fun sideRows(j: BoxJobs.Job, source: String?): List<JSide> {
    if (j.kind != "money" || j.sources.size <= 1) return emptyList()
    val all = j.items.orEmpty()
    // Counts and amounts are shown only when no source is picked and the list has fewer than 100
    // rows. A list of exactly 100 is taken as cut short, so its totals would come up low.
    val whole = source == null && all.size < 100
    val noun = if (j.job == "sales") "sale" to "sales" else "payment" to "payments"
    val weekAgo = ZonedDateTime.now().minusDays(7)
    return j.sources.map { s ->
        // paid this week, split by currency
        val paid = all.filter { it.source == s.kind && it.status == "paid" && (BoxJobs.date(it.at)?.isAfter(weekAgo) ?: false) }
        // A blank currency is counted as AUD, so it adds into any explicit AUD total. The sorted
        // map keeps the currency order the same on every render.
        val byCur = paid.groupBy { it.currency.ifEmpty { "AUD" } }
            .mapValues { (_, xs) -> xs.sumOf { it.amount } }.toSortedMap()
        val amount = if (whole) {
            if (byCur.isEmpty()) "\$0"
            else byCur.entries.joinToString(" + ") { JW.money(it.value, it.key, true) }
        } else ""
        // Any health other than "ok" or "sign-in", null included, reads as not answering.
        val health = when (s.health) { "ok" -> null; "sign-in" -> "needs its key again"; else -> "not answering" }
        val count = if (whole) "${paid.size} ${if (paid.size == 1) noun.first else noun.second}"
            else if (health == null) "reading fine" else null
        JSide(s.kind, s.name, listOfNotNull(count, health).joinToString(" · "), amount, health != null)
    }
}

@Composable
private fun SideCard(rows: List<JSide>, whole: Boolean) {
    BCard(padding = 0.dp) {
        sideCardBody(rows, whole, this)
    }
}

private fun figures(j: BoxJobs.Job): List<JFigure> {
    if (j.kind == "money") {
        val sales = j.job == "sales"
        // We count from what came back. When that is every row there is, the
        // figures are exact; when the list was cut at a hundred the sub-lines
        // say "across every source" instead of a count.
        val all = j.items.orEmpty()
        val whole = all.size < 100
        val today = LocalDate.now()
        val weekAgo = ZonedDateTime.now().minusDays(7)
        val isToday = all.count { it.status == "paid" && BoxJobs.date(it.at)?.toLocalDate() == today }
        val isWeek = all.count { it.status == "paid" && (BoxJobs.date(it.at)?.isAfter(weekAgo) ?: false) }
        val noun = if (sales) "sale" to "sales" else "payment" to "payments"
        // The first pending item names who the wait is on.
        val waiting = j.waiting ?: 0
        val firstWaiting = all.firstOrNull { it.status == "pending" }
        return listOf(
            JFigure(if (sales) "Sold today" else "In today", JW.total(j.today),
                if (whole) (if (isToday == 0) "nothing yet today" else "$isToday ${if (isToday == 1) noun.first else noun.second}")
                else "across every source", Look.good.takeIf { isToday > 0 }),
            JFigure("Last 7 days", JW.total(j.week),
                if (whole) "$isWeek ${if (isWeek == 1) noun.first else noun.second}" else "across every source"),
            JFigure(if (sales) "Waiting for payment" else "Waiting", waiting.toString(),
                when {
                    waiting == 0 -> "nothing waiting"
                    // If some are waiting but no pending item came back in the list, the sub-line
                    // is left empty.
                    firstWaiting != null ->
                        (if (waiting > 1) "latest: " else "") + (firstWaiting.who ?: firstWaiting.note ?: name(firstWaiting.source, j))
                    else -> null
                }, Look.warn.takeIf { waiting > 0 }),
            JFigure("Failed", (j.failed ?: 0).toString(), if ((j.failed ?: 0) == 0) "nothing failed"
                else if (sales) "failed or cancelled" else "check these first",
                color = Look.bad.takeIf { (j.failed ?: 0) > 0 }),
        )
    }
    val tiles = j.tiles.orEmpty()
    // A single tile with facts is opened into its facts, up to six of them.
    if (tiles.size == 1 && tiles[0].facts.isNotEmpty()) return tiles[0].facts.take(6).map { JFigure(it.label, it.value) }
    return tiles.take(6).map { JFigure(it.name, it.value ?: "-", sub = it.label) }
}
