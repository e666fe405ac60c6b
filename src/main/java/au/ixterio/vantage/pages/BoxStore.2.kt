package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

private const val LOW_AT = 5

private val sentenceWords = listOf(
    "no", "one", "two", "three", "four", "five",
    "six", "seven", "eight", "nine", "ten",
)

/** Orders by their placed time; orders without a readable time sort first. */
internal val oldestFirst = compareBy<BoxStore.Order> { BoxStore.date(it.at)?.toInstant() ?: Instant.MIN }
/**
 * Orders with unreadable times come last here.
 */
internal val newestFirst = oldestFirst.reversed()

private fun sCount(n: Int, one: String, many: String, capital: Boolean = false): String {
    // Counts from zero to ten are spelled out; larger ones use grouped digits, e.g. 1234 becomes
    // "1,234".
    val word = sentenceWords.getOrElse(n) { "%,d".format(n) }
    val spoken = "$word ${if (n == 1) one else many}"
    return if (capital) spoken.replaceFirstChar { it.uppercase() } else spoken
}

internal fun tally(n: Int, one: String, many: String): String = when (n) {
    0 -> "no $many"
    1 -> "1 $one"
    else -> "%,d %s".format(n, many)
}

/** 'Today', 'Yesterday', or BoxStore's own wording for anything older. */
internal fun day(s: String): String {
    val d = BoxStore.date(s) ?: return ""
    val date = d.toLocalDate()
    return when {
        date == LocalDate.now() -> "Today"
        date == LocalDate.now().minusDays(1) -> "Yesterday"
        else -> BoxStore.`when`(s)
    }
}

/** Whole calendar days since d. */
private fun daysAgo(d: ZonedDateTime) = ChronoUnit.DAYS.between(d.toLocalDate(), LocalDate.now()).toInt()

/** Honest wording for how long something has waited — and a date once "days" stops helping. */
internal fun waited(d: ZonedDateTime): String {
    val n = daysAgo(d)
    return when {
        // Future dates also fall here, since n can be negative.
        n <= 0 -> "all placed today"
        n < 14 -> "oldest " + (if (n == 1) "1 day" else "$n days")
        else -> {
            // The year is dropped only for the current year.
            val pattern = if (d.year == LocalDate.now().year) "d MMM" else "d MMM yyyy"
            "oldest since " + d.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
        }
    }
}

/** True when d is more than three days ago; a missing date counts as now. */
internal fun late(d: ZonedDateTime?) = (d ?: ZonedDateTime.now()).isBefore(ZonedDateTime.now().minusDays(3))

/** Short label and colour for where an order stands. */
private fun progress(o: BoxStore.Order): Pair<String, androidx.compose.ui.graphics.Color> = when {
    // Checked in this order, so a cancelled or refunded order never shows a shipping state.
    o.status == "canceled" -> "Cancelled" to Look.ink3
    o.paid == "refunded" -> "Refunded" to Look.ink3
    o.shipped == "delivered" -> "Delivered" to Look.good
    o.shipped in listOf("shipped", "fulfilled") -> "Sent" to Look.good
    o.shipped in listOf("partially_fulfilled", "partially_shipped", "partially_delivered") -> "Part sent" to Look.warn
    else -> "To send" to Look.warn
}

/** One line summing up the store: waiting orders, then stock, then today's sales. */
private fun homeSentence(
    waiting: List<BoxStore.Order>,
    low: List<BoxStore.Product>,
    today: List<BoxStore.Order>,
    onSale: Int,
    currency: String,
): String {
    // Waiting orders come first.
    val orderPart = when {
        waiting.isEmpty() -> null
        // A single order gets its own wording because sCount would produce "One order are".
        waiting.size == 1 -> "One order is waiting to go out"
        else -> sCount(waiting.size, "order", "orders", true) + " are waiting to go out"
    }
    val stockPart = when {
        low.size == 1 -> low[0].let { p ->
            if ((p.stock ?: 0) <= 0) "${p.title} is sold out"
            else "${p.title} has only ${p.stock} left"
        }
        low.size > 1 -> {
            // Products with no stock figure count as sold out; "are sold out" is used only when
            // every listed product is.
            val out = low.count { (it.stock ?: 0) <= 0 }
            sCount(low.size, "product", "products") + " " +
                if (out == low.size) "are sold out" else "are running low"
        }
        else -> null
    }

    return when {
        // When stock also needs mentioning, the oldest-order date is left out to keep the sentence
        // short.
        orderPart != null && stockPart != null -> "$orderPart, and $stockPart."
        orderPart != null -> {
            // Name the oldest order's date once it is more than three days old.
            val oldest = waiting.mapNotNull { BoxStore.date(it.at) }.minOrNull()
            if (oldest != null && late(oldest)) {
                val pattern = if (oldest.year == LocalDate.now().year) "d MMMM" else "d MMMM yyyy"
                "$orderPart, the oldest since ${oldest.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))}."
            } else "$orderPart."
        }
        stockPart != null -> "Every order has gone out, but $stockPart."
        today.isNotEmpty() -> {
            val n = sCount(today.size, "order", "orders", true)
            // Orders without a total add nothing to the sum.
            val sales = BoxStore.money(today.sumOf { it.total ?: 0.0 }, currency)
            "Nothing needs you. $n today, $sales so far."
        }
        onSale == 0 -> "Your store has nothing on sale yet."
        else -> "Nothing needs you. ${sCount(onSale, "product", "products", true)} on sale."
    }
}
