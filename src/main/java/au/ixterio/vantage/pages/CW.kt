package au.ixterio.vantage.pages

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Cards words: the amounts, dates and names the Cards page reads and says.
internal object CW {

    /// Card purposes, by the key the card tools use.
    val purposes = listOf(
        "SUBSCRIPTIONS" to "Subscriptions",
        "ONLINE_PURCHASING" to "Online purchasing",
        "BUSINESS_EXPENSES" to "Business expenses",
        "TRAVEL_EXPENSES" to "Travel",
        "MARKETING_EXPENSES" to "Marketing",
        "OFFICE_SUPPLIES" to "Office supplies",
        "OTHERS" to "Other",
    )

    /// Merchant categories a card can be kept to: the category code and its name.
    val categories = listOf(
        "4111" to "Transport",
        "4814" to "Phone and internet",
        "4900" to "Utilities",
        "5045" to "Computers and software",
        "5111" to "Stationery and office supplies",
        "5411" to "Groceries",
        "5541" to "Fuel",
        "5734" to "Software",
        "5812" to "Restaurants",
        "5968" to "Subscriptions",
        "7011" to "Accommodation",
        "7311" to "Advertising",
        "8999" to "Professional services",
    )

    /** The words for a purpose key, or null when the key is not one of ours. */
    fun purpose(key: String?): String? = purposes.firstOrNull { it.first == key }?.second

    /** An amount as the card tools take it: two decimals, no grouping. */
    fun f2(v: Double): String = String.format(Locale.ROOT, "%.2f", v)

    /** A typed amount: "$1,200.50" reads 1200.5; blank or unreadable text gives null. */
    fun typed(t: String): Double? =
        t.filter { it in "0123456789." }.takeIf { it.isNotEmpty() }?.toDoubleOrNull()

    /** Money in [code], with no cents when [whole]. */
    fun money(v: Double, code: String?, whole: Boolean = false): String =
        PW.money(v, cents = !whole, code = code ?: "AUD")

    /** A date or an instant as the book gave it, in this computer's zone; null when unreadable. */
    fun date(s: String?): ZonedDateTime? = BoxJobs.date(s)

    /** Same as [date]; the edit sheets read the card's from and to with it. */
    fun instant(s: String?): ZonedDateTime? = date(s)

    /** Whether the book gave a plain day ("2026-07-01") rather than an instant. */
    fun isDay(s: String?): Boolean =
        s != null && runCatching { LocalDate.parse(s.trim()) }.isSuccess

    /** A moment said as the day it falls on here, "2026-07-01". */
    fun dayString(d: ZonedDateTime): String =
        d.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE)
}
