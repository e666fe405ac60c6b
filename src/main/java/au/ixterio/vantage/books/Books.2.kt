package au.ixterio.vantage.books

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Melbourne's official time: AEST or AEDT, whichever is true in Melbourne that minute; never hard-coded. */
val MELBOURNE: ZoneId = ZoneId.of("Australia/Melbourne")

/**
 * The entries dated in [from, to) as CSV, oldest first, with a line per entry saying which
 * BAS boxes it counts towards and why, followed by the BAS totals.
 */
fun spreadsheet(entries: List<Entry>, from: Double, to: Double): String {
    // The range is half-open, so an entry dated exactly at `to` falls in the next period, not this
    // one.
    val rows = entries.filter { it.date >= from && it.date < to }
    // Dates print as the Melbourne calendar day, so an entry at 23:30 UTC shows as the following
    // day in Melbourne.
    val f = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(MELBOURNE)

    // Locale.ROOT keeps a dot as the decimal mark on any device locale, so 1234.5 always prints as
    // 1234.50.
    fun two(v: Double) = String.format(Locale.ROOT, "%.2f", v)

    val out = StringBuilder("Date,Description,Amount,In or out,Category,Counts towards,GST,Why\n")
    for (e in rows.sortedBy { it.date }) {
        // A null category becomes "", which is never in the ignored set.
        val ignored = Category.ignored.contains(e.category ?: "")
        val (box, why) = when {
            !e.sorted -> "nothing yet" to "no category, so it is left out until you choose one"
            ignored -> "nothing" to "your own money moving, not a sale or a purchase"
            e.isIn -> "G1 and 1A" to
                (if (e.gstFree) "a sale that carries no GST" else "a sale; GST is a tenth of the price")
            else -> "G11 and 1B" to
                (if (e.gstFree) "a purchase that carries no GST" else "a purchase; GST is a tenth of the price")
        }
        // The GST cell is 0.00 for lines that count towards nothing, whatever GST the entry holds.
        val cells = listOf(
            f.format(Instant.ofEpochSecond(e.date.toLong())),
            e.what,
            two(e.amount),
            if (e.isIn) "in" else "out",
            e.category ?: "",
            box,
            two(if (e.sorted && !ignored) e.gst else 0.0),
            why,
        )
        // Every cell quoted, with inner quotes doubled.
        out.append(cells.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }).append("\n")
    }

    val b = Bas.of(rows)
    out.append("\n\"\",\"G1 total sales\",\"${two(b.g1)}\"\n")
    out.append("\"\",\"1A GST on sales\",\"${two(b.oneA)}\"\n")
    out.append("\"\",\"G11 non-capital purchases\",\"${two(b.g11)}\"\n")
    out.append("\"\",\"1B GST on purchases\",\"${two(b.oneB)}\"\n")
    // The label carries the direction, so only the size of the net is printed.
    out.append("\"\",\"${if (b.owes) "7A you owe" else "7B owed to you"}\",\"${two(Math.abs(b.net))}\"\n")
    if (b.unsorted > 0) {
        out.append("\"\",\"not counted, no category yet\",\"${b.unsorted} lines\"\n")
    }
    if (b.moved > 0.0) {
        out.append("\"\",\"your own money, left out\",\"${two(b.moved)}\"\n")
    }
    return out.toString()
}
