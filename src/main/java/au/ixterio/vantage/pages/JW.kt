package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** How the board reads money and time to a person — never to a machine. */
internal object JW {

    /** Spell a count from nought to ten out; keep any other as figures. */
    fun number(n: Int, capital: Boolean = true): String {
        if (n in words.indices) {
            val w = words[n]
            return if (capital && w.isNotEmpty()) w[0].uppercase() + w.substring(1) else w
        }
        // Negatives and counts above ten stay as grouped figures, so 1234 shows as "1,234".
        return "%,d".format(n)
    }

    /** "No orders" / "One campaign" / "Three campaigns". */
    fun count(n: Int, one: String, many: String, capital: Boolean = true): String =
        number(n, capital) + " " + if (n == 1) one else many

    /** Natural comma list: "amy, ben and cat". */
    fun list(names: List<String>, or: Boolean = false): String =
        when {
            // An empty list gives "" and a single name is returned as it is.
            names.size <= 1 -> names.firstOrNull().orEmpty()
            else -> {
                val keyword = if (or) " or " else " and "
                // There is no comma before the last word: "amy, ben and cat".
                names.dropLast(1).joinToString(", ") + keyword + names.last()
            }
        }

    /** A money figure in the right currency, carrying its own symbol. */
    fun money(v: Double, code: String, cents: Boolean = false): String {
        // A blank code is taken as AUD, and upper-casing lets "usd" match "USD".
        val clean = code.ifEmpty { "AUD" }.uppercase()
        val f = java.text.NumberFormat.getCurrencyInstance(AU)
        // An unknown code makes Currency.getInstance throw, so the formatter keeps the en-AU
        // locale's own currency instead of failing.
        runCatching { f.currency = java.util.Currency.getInstance(clean) }
        // Whole amounts drop their cents unless cents is set: 1200.0 shows as "$1,200", while 12.5
        // keeps "$12.50".
        if (!cents && v == Math.rint(v)) {
            f.minimumFractionDigits = 0
            f.maximumFractionDigits = 0
        }
        return f.format(v)
    }

    /** "$1,348.43" — or null when every figure is zero. */
    fun someTotal(t: Map<String, Double>?): String? {
        // Zero figures are dropped and codes are sorted, so the order is always stable, with AUD
        // before USD.
        val parts = (t ?: emptyMap())
            .filterValues { it != 0.0 }
            .toSortedMap()
            .map { (code, v) -> money(v, code, true) }
        return if (parts.isEmpty()) null else parts.joinToString(" + ")
    }

    /** "$1,348.43" — or "$0" when there's nothing to show. */
    fun total(t: Map<String, Double>?): String = someTotal(t) ?: "$0"

    /**
     * Locale.ENGLISH keeps day and month names English on any device, and am/pm are lower-cased.
     */
    private fun fmt(d: ZonedDateTime, p: String): String =
        d.format(java.time.format.DateTimeFormatter.ofPattern(p, java.util.Locale.ENGLISH))
            .replace("AM", "am").replace("PM", "pm")

    /** Earlier today → time; yesterday / this week → word; else the date. */
    fun `when`(iso: String?): String {
        val d = BoxJobs.date(iso) ?: return ""
        // Today comes from the device's zone, but the day of d is read in d's own zone.
        val today = LocalDate.now()
        val day = d.toLocalDate()
        return when {
            day == today -> fmt(d, "h:mm a")
            day == today.minusDays(1) -> "Yesterday"
            // The isBefore check is needed because a future date gives a negative gap, which would
            // also pass "< 7". Dates two to six days back show the weekday.
            day.isBefore(today) && ChronoUnit.DAYS.between(day, today) < 7 -> fmt(d, "EEEE")
            day.year == today.year -> fmt(d, "d MMM")
            else -> fmt(d, "d MMM yyyy")
        }
    }

    /** "today at 3:00 pm", "tomorrow at 12:00 pm", "Thursday at 9:30 am", "on 17 Jul". */
    fun ahead(iso: String): String {
        val d = BoxJobs.date(iso) ?: return "soon"
        val t = fmt(d, "h:mm a")
        val day = d.toLocalDate()
        val today = LocalDate.now()
        val gap = ChronoUnit.DAYS.between(today, day)
        return when {
            // The non-breaking space keeps "at" and the time on one line.
            day == today -> "today at\u00a0$t"
            day == today.plusDays(1) -> "tomorrow at\u00a0$t"
            // Today and tomorrow are caught above, so this names the weekday for two to five days
            // ahead. Past dates have a negative gap and fall to the date.
            gap in 0..5 -> "${fmt(d, "EEEE")} at\u00a0$t"
            else -> "on " + fmt(d, "d MMM")
        }
    }

    /** A calendar line from the diary: "Today 2:00 pm", "Tomorrow 9:30 am", "Wed 17 Jul 3:00 pm". */
    fun diary(iso: String): String {
        val d = BoxJobs.date(iso) ?: return ""
        val t = fmt(d, "h:mm a")
        val day = d.toLocalDate()
        val today = LocalDate.now()
        return when {
            day == today -> "Today $t"
            day == today.plusDays(1) -> "Tomorrow $t"
            else -> fmt(d, "EEE d MMM") + " " + t
        }
    }

    /** "today", "yesterday", "on Tuesday", "on 21 Jul". */
    fun ago(iso: String): String {
        val d = BoxJobs.date(iso) ?: return "lately"
        val day = d.toLocalDate()
        val today = LocalDate.now()
        return when {
            day == today -> "today"
            day == today.minusDays(1) -> "yesterday"
            ChronoUnit.DAYS.between(day, today) < 7 -> "on " + fmt(d, "EEEE")
            else -> "on " + fmt(d, "d MMM")
        }
    }

    /** A plain word and colour for a status. */
    fun status(s: String): Pair<String, Color> = when (s) {
        "paid" -> "Paid" to Look.good
        "failed" -> "Failed" to Look.bad
        "refunded" -> "Refunded" to Look.ink3
        else -> "Waiting" to Look.warn
    }

    /** A row's quiet status colour. */
    fun tone(t: String?): Color = when (t) {
        "good" -> Look.good
        "warn" -> Look.warn
        "bad" -> Look.bad
        "info" -> Look.ink2
        else -> Look.ink3
    }

    /** What a job page is called, in things a person would say. */
    fun heading(job: String): Pair<String, String> = when (job) {
        "sales" -> "Latest sales" to "newest first"
        "payments" -> "Latest payments" to "newest first"
        "accounting" -> "Invoices and bills" to "soonest due first"
        "marketing" -> "Campaigns" to "newest first"
        "ads" -> "Campaigns" to "spend over the last 7 days"
        "calendar" -> "Coming up" to "soonest first"
        "staff" -> "Shifts" to "soonest first"
        else -> "Latest" to ""
    }

    /** "your ads" — for the sentence that says there are none of them. */
    fun what(job: String): String = when (job) {
        "sales" -> "your sales"
        "payments" -> "your payments"
        "accounting" -> "your invoices and bills"
        "marketing" -> "your email campaigns"
        "ads" -> "your ads"
        "calendar" -> "your bookings"
        "staff" -> "your rosters"
        else -> "its figures"
    }

    /** Column counts to try for a row of n boxes, widest first. */
    fun columns(n: Int): List<Int> = when (n) {
        // Zero boxes still get one column, so the list is never empty.
        0,
        1 -> listOf(1)
        2 -> listOf(2, 1)
        3 -> listOf(3, 1)
        4 -> listOf(4, 2, 1)
        5 -> listOf(5, 3, 2, 1)
        else -> listOf(6, 3, 2, 1)
    }

    private val words = listOf(
        "no", "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "ten"
    )
    private val AU: java.util.Locale = java.util.Locale.forLanguageTag("en-AU")
}
