package au.ixterio.vantage.pages

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale
import kotlin.math.abs

/**
 * Display formatters and shared value mappings.
 */
private object DisplayFormatter {

    private val AU: Locale = Locale.forLanguageTag("en-AU")

    // Format a money amount with a currency symbol (not the 3-letter code) and two decimal
    // places by default - "$12.40". Whole amounts and zero-decimal currencies get no cents.
    fun money(n: Double, cur: String?, whole: Boolean = false): String {
        // A null currency is treated as AUD. Locale.ROOT keeps the case mapping the same on every
        // device.
        val c = (cur ?: "AUD").uppercase(Locale.ROOT)
        val digits = if (whole || (c in listOf("IDR", "JPY", "KRW", "VND", "HUF"))) 0 else 2
        // Locale.ROOT symbols fix "," grouping and "." decimals whatever the device locale, so
        // 1234.5 gives "1,234.50".
        val f = DecimalFormat(if (digits == 0) "#,##0" else "#,##0.00", DecimalFormatSymbols(Locale.ROOT))
        // A code with no symbol entry shows itself plus a space, so 5 CHF reads "CHF 5.00".
        val text = (symbols[c] ?: "$c ") + f.format(abs(n))
        // Sign goes before the symbol as U+2212 minus, so -12.4 AUD reads "−$12.40". Formatting
        // abs(n) keeps the formatter from adding its own hyphen.
        return if (n < 0) "\u2212$text" else text
    }

    private val symbols: Map<String, String> = mapOf(
        "AUD" to "$", "USD" to "US$", "EUR" to "\u20ac", "GBP" to "\u00a3", "NZD" to "NZ$",
        "SGD" to "SGD ", "HKD" to "HK$", "CAD" to "CA$", "JPY" to "JPY ",
    )

    fun date(s: String?): ZonedDateTime? = BoxJobs.date(s)

    fun fmt(d: ZonedDateTime, p: String): String {
        val f = java.time.format.DateTimeFormatter.ofPattern(p, Locale.ENGLISH)
        // The instant is moved to the device zone before formatting, so the time shown is local.
        return d.withZoneSameInstant(ZoneId.systemDefault()).format(f)
    }

    // Activity list date: "Today 8:17 am" / "Yesterday" / "Sun 7 Sep", or "12 Mar 2025"
    // in an earlier year.
    fun day(s: String?): String {
        val dt = date(s) ?: return ""  // an unparseable stamp renders nothing, not the raw string
        val d = dt.withZoneSameInstant(ZoneId.systemDefault())
        // Today is the device-local date, the same zone d was moved into, so the day comparisons
        // line up.
        val today = LocalDate.now()
        return when {
            // lowercase turns "AM"/"PM" into "am"/"pm".
            d.toLocalDate() == today -> "Today ${fmt(d, "h:mm a").lowercase()}"
            d.toLocalDate() == today.minusDays(1) -> "Yesterday"
            d.year == today.year -> fmt(d, "EEE d MMM")
            else -> fmt(d, "d MMM yyyy")
        }
    }

    val intervals = listOf(
        "DAILY" to "Day", "WEEKLY" to "Week", "MONTHLY" to "Month",
        "QUARTERLY" to "Quarter", "YEARLY" to "Year", "ALL_TIME" to "Total",
    )

    fun every(i: String?): String = when (i) {
        "DAILY" -> "a day"; "WEEKLY" -> "a week"; "MONTHLY" -> "a month"
        "QUARTERLY" -> "a quarter"; "YEARLY" -> "a year"; "ALL_TIME" -> "in total"; else -> ""
    }

    fun per(i: String?): String = when (i) {
        "DAILY" -> "/day"; "WEEKLY" -> "/week"; "MONTHLY" -> "/month"
        "QUARTERLY" -> "/quarter"; "YEARLY" -> "/year"; "ALL_TIME" -> " in total"; else -> ""
    }

    fun named(i: String?): String = when (i) {
        "DAILY" -> "Daily"; "WEEKLY" -> "Weekly"; "MONTHLY" -> "Monthly"
        "QUARTERLY" -> "Quarterly"; "YEARLY" -> "Yearly"; "ALL_TIME" -> "All time"; else -> "Cap"
    }

    /**
     * ALL_TIME has no entry here, so it reads "so far", the same as any unknown interval.
     */
    fun periodWord(i: String?): String = when (i) {
        "DAILY" -> "today"; "WEEKLY" -> "this week"; "MONTHLY" -> "this month"
        "QUARTERLY" -> "this quarter"; "YEARLY" -> "this year"; else -> "so far"
    }

    fun initials(n: String?): String = mInitials(n)

    val purposes = listOf(
        "BUSINESS_EXPENSES", "CLIENT_EXPENSES", "MARKETING_EXPENSES", "OFFICE_SUPPLIES",
        "ONLINE_PURCHASING", "SUBSCRIPTIONS", "TEAM_EXPENSES", "TRAVEL_EXPENSES", "OTHER",
    )

    fun purpose(p: String?): String? {
        if (p.isNullOrEmpty()) return null
        // "ONLINE_PURCHASING" becomes "online purchasing" here, then gets its first letter
        // capitalised.
        val s = p.replace("_", " ").lowercase()
        // The purpose's own label - "Online purchasing", "Subscriptions", sentence-cased.
        return if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.ROOT) + s.substring(1)
    }

    /**
     * Keys are lowercase and matched exactly, so "ACTIVE" reads "Other".
     */
    fun status(s: String): String = mapOf(
        "active" to "Active", "frozen" to "Frozen", "closed" to "Closed", "pending" to "Pending",
        "blocked" to "Blocked", "lost" to "Lost", "stolen" to "Stolen", "expired" to "Expired",
        "failed" to "Failed",
    )[s] ?: "Other"

    // Reason a transaction failed, translated from its code to words.
    // Unknown codes fall back to spelling them out lowercase.
    fun why(w: String?): String? = when (w) {
        // A null code gives null rather than an empty reason. An unknown "CARD_EXPIRED" reads
        // "card expired".
        null -> null
        "INSUFFICIENT_FUNDS" -> "not enough in the balance"
        "EXCEEDS_LIMIT", "TRANSACTION_LIMIT_EXCEEDED" -> "over the card's cap"
        "MERCHANT_BLOCKED", "MERCHANT_NOT_ALLOWED" -> "a shop the card isn't locked to"
        "CARD_INACTIVE", "CARD_FROZEN" -> "the card was frozen"
        else -> w.lowercase().replace("_", " ")
    }

    /**
     * Non-digits are dropped before grouping, so "4111-1111-1111-1111" gives "4111 1111 1111
     * 1111". The last group may be shorter than four.
     */
    fun fours(n: String): String = n.filter { it.isDigit() }.chunked(4).joinToString(" ")

    // The next UTC midnight, shown in local time, lowercased ("10:00 am").
    fun getResetTime(): String =
        fmt(LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC), "h:mm a").lowercase()

    /**
     * Locale.ROOT keeps "." as the separator, so 3.14159 gives "3.14".
     */
    fun f2(v: Double): String = "%.2f".format(Locale.ROOT, v)

    // The digits and points the customer typed, as a number; null if that doesn't parse.
    fun typed(t: String): Double? = t.filter { it in "0123456789." }.toDoubleOrNull()

    // A timestamp OR a plain "YYYY-MM-DD" day as a ZonedDateTime (start of that day).
    fun instant(s: String?): ZonedDateTime? {
        if (s.isNullOrEmpty()) return null
        // A bare day is parsed as a date and placed at local midnight. A day that matches the
        // pattern but doesn't exist, such as month 13, gives null.
        if (isDay(s)) {
            return runCatching {
                val ld = LocalDate.parse(s)
                ld.atStartOfDay(ZoneId.systemDefault())
            }.getOrNull()
        }
        // Falls back to an offset written without a colon, via noColon.
        return date(s) ?: runCatching {
            OffsetDateTime.parse(s, noColon).atZoneSameInstant(ZoneId.systemDefault())
        }.getOrNull()
    }

    // A limit interval's display name. Anything off the list is title-cased per "_"-separated word.
    fun limitName(i: String): String = when (i) {
        "PER_TRANSACTION" -> "Each charge"; "DAILY" -> "Daily"; "WEEKLY" -> "Weekly"
        "MONTHLY" -> "Monthly"; "QUARTERLY" -> "Quarterly"; "YEARLY" -> "Yearly"
        "ALL_TIME" -> "All time"
        else -> i.lowercase().split("_").joinToString("_") { w ->
            if (w.isEmpty()) w else w.substring(0, 1).uppercase(Locale.ROOT) + w.substring(1)
        }
    }

    // The merchant categories.
    val categories = listOf(
        "10000" to "Credits and loans", "11000" to "Culture", "12000" to "Donations",
        "13000" to "Entertainment", "14000" to "Fees and charges", "15000" to "Groceries",
        "16000" to "Health and beauty", "17000" to "Home and utilities",
        "18000" to "Income and payments", "19000" to "Professional services",
        "20000" to "Public administrations", "21000" to "Restaurants", "22000" to "Shopping",
        "23000" to "Software", "24000" to "Transfers and deposits", "25000" to "Transport",
        "26000" to "Travel",
    )

    // A merchant category named from the given list if it carries one, else the static list above.
    fun category(code: String, all: List<AirwallexCards.Cat>? = null): String {
        // An entry from the supplied list wins over the static table, even for a code both know.
        // An entry with a null name falls through.
        all?.firstOrNull { it.code == code }?.name?.let { return it }
        categories.firstOrNull { it.first == code }?.second?.let { return it }
        // An unknown numeric code reads "Category NNNNN"; anything else is capitalised.
        return if (code.all { it.isDigit() }) "Category $code" else code.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    // A plain "YYYY-MM-DD" day vs a full timestamp. Matches the date part only.
    fun isDay(s: String?): Boolean = s != null && dayPattern.matches(s)

    /**
     * Anchored, so the whole string must be this shape. The month and day ranges are left to
     * LocalDate.parse.
     */
    private val dayPattern = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    // The local day as a "yyyy-MM-dd" string, and the short day label.
    fun dayString(d: ZonedDateTime): String {
        return d.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString()
    }

    fun shortDay(d: ZonedDateTime): String {
        // The year is checked in the device zone, the same zone fmt prints in.
        val yearMatches = d.withZoneSameInstant(ZoneId.systemDefault()).year == LocalDate.now().year
        return fmt(d, if (yearMatches) "d MMM" else "d MMM yyyy")
    }

    val viewCurs = listOf("AUD", "USD", "EUR", "GBP", "NZD", "SGD")

    // An ISO local date-time followed by an offset written without a colon, e.g. "+1000".
    private val noColon: DateTimeFormatter = DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        .appendOffset("+HHMM", "+0000")
        .toFormatter(Locale.ROOT)
}
