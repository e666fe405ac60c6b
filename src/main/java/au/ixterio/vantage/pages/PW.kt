/*
 * Turns raw values into short English page text: en-AU money, dates relative to the device's
 * today, first names, Stripe intervals and dispute reasons, and user-typed amounts. It keeps no
 * state beyond the shared locale and builds each formatter per call. Dates are parsed only through
 * BoxJobs.date, and each date helper returns "" when that gives null.
 */
package au.ixterio.vantage.pages

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

internal object PW {

    /// Money in the en-AU locale. Unless cents are asked for, whole amounts
    /// and amounts of 1000 or more show no cents ("$200"); others show them ("$91.75").
    private val AU: Locale = Locale.forLanguageTag("en-AU")

    fun money(v: Double, cents: Boolean = true, code: String = "AUD"): String {
        val f = NumberFormat.getCurrencyInstance(AU)
        // an unknown currency code keeps the locale's currency
        runCatching { f.currency = Currency.getInstance(code.ifEmpty { "AUD" }.uppercase(Locale.ROOT)) }
        // With cents off, 200.0 shows "$200", 1234.56 counts as round and shows "$1,235", and
        // 91.75 keeps "$91.75".
        val round = Math.rint(v) == v || kotlin.math.abs(v) >= 1000
        if (cents || !round) { f.minimumFractionDigits = 2; f.maximumFractionDigits = 2 }
        else { f.minimumFractionDigits = 0; f.maximumFractionDigits = 0 }
        return f.format(v)
    }

    fun date(s: String?): ZonedDateTime? = BoxJobs.date(s)

    fun fmt(d: ZonedDateTime, p: String): String =
        d.format(DateTimeFormatter.ofPattern(p, Locale.ENGLISH))

    fun fmt(d: LocalDate, p: String): String =
        d.format(DateTimeFormatter.ofPattern(p, Locale.ENGLISH))

    /// Relative day words in title case, else a short date.
    fun day(s: String?): String {
        val d = date(s) ?: return ""
        val today = LocalDate.now()
        // Both dates use the system default zone, so a UTC time late in the day can fall on the
        // next local date.
        val dd = d.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
        return when (dd) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            today.plusDays(1) -> "Tomorrow"
            else -> fmt(dd, "EEE d MMM")
        }
    }

    /// Relative day words in lowercase, for use mid-sentence.
    fun dayIn(s: String?): String = when (val w = day(s)) {
        "Today" -> "today"; "Yesterday" -> "yesterday"; "Tomorrow" -> "tomorrow"
        else -> w
    }

    fun time(s: String?): String {
        val d = date(s) ?: return ""
        // English "h:mm a", lowercased, gives for example "3:05 pm".
        return fmt(d.withZoneSameInstant(ZoneId.systemDefault()), "h:mm a").lowercase(Locale.ROOT)
    }

    fun full(s: String?): String = "${day(s)} ${time(s)}".trim()

    /**
     * Null, empty or all-space names give "them"; empty pieces from doubled spaces are skipped, so
     * " Ann  Lee" gives "Ann".
     */
    fun first(n: String?): String = (n ?: "them").split(" ").firstOrNull { it.isNotEmpty() } ?: "them"

    /// plain language for a Stripe `every` object.
    fun every(e: StripePage.Every?): String {
        if (e == null) return ""
        val u = mapOf("day" to "day", "week" to "week", "month" to "month", "year" to "year")[e.unit] ?: e.unit
        // A count of 1 with an unrecognised unit falls back to "daily"; count 3 with "week" gives
        // "every 3 weeks".
        if (e.count == 1) return mapOf("day" to "daily", "week" to "weekly", "month" to "monthly", "year" to "yearly")[u] ?: "daily"
        return "every ${e.count} ${u}s"
    }

    /**
     * The phrase follows a subject such as the customer's name; null or unlisted reason codes get
     * the generic phrase.
     */
    fun disputeWhy(r: String?): String = when (r) {
        "product_unacceptable" -> "says what arrived wasn't as described"
        "subscription_canceled" -> "says the subscription was cancelled"
        "fraudulent" -> "says they didn't make this payment"
        "product_not_received" -> "says the order never arrived"
        "credit_not_processed" -> "says a refund was promised but not made"
        "duplicate" -> "says they were charged twice"
        else -> "has questioned this payment"
    }

    fun list(names: List<String>): String = when {
        // [] gives "", ["A"] gives "A", and ["A","B","C"] gives "A, B and C" with no comma before
        // "and".
        names.size <= 1 -> names.firstOrNull() ?: ""
        else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()}"
    }

    fun f2(v: Double): String = String.format(Locale.ROOT, "%.2f", v)

    /// Minor units as money; whole amounts drop the cents.
    fun cents(c: Int, code: String = "AUD"): String = money(c / 100.0, false, code)

    /**
     * Only digits and dots are kept, so "1,234.50" reads as 1234.5 and text with two dots reads as
     * 0.0; "$12.50" gives 1250.
     */
    fun typedCents(t: String): Int = Math.round(typed(t) * 100).toInt()

    // ── numerics ─────────────────────────────────────────────────
    fun typed(t: String): Double =
        t.filter { it in "0123456789." }.toDoubleOrNull() ?: 0.0

    /**
     * BigDecimal(v) rounds the exact binary value HALF_UP to two places; toPlainString gives "100"
     * rather than "1E+2", and 2.50 becomes "2.5".
     */
    fun num(v: Double): String =
        BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /**
     * A string that URI cannot parse gives null, as does a URI with no host.
     */
    fun host(u: String?): String? = u?.let { runCatching { URI(it).host }.getOrNull() }

    val emailRx: Regex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
}
