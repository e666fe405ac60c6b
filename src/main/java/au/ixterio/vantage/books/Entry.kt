package au.ixterio.vantage.books

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * One statement line.
 */
data class Entry(
    val id: String,              // stable across re-imports
    val date: Double,
    val what: String,
    val amount: Double,          // positive = money in
    val gstFree: Boolean = false, // no GST in this line
    val check: Boolean = false,   // flagged; counts no GST
    val category: String? = null, // null until you sort it
    val note: String? = null,
    val from: String = "",        // the statement it came in on

    /** The attached receipt, if any. */
    val receipt: String? = null,

    /** When it was added, in epoch seconds. */
    val addedAt: Double = System.currentTimeMillis() / 1000.0
) {
    val isIn: Boolean get() = amount > 0
    /** 1/11 of the amount; none if GST-free or flagged. */
    val gst: Double get() = if (gstFree || check) 0.0 else kotlin.math.abs(amount) / 11.0
    val sorted: Boolean get() = category != null

    /**
     * Keys match those read by of, and null fields are written as JSON null.
     */
    fun json(): JsonObject = buildJsonObject {
        put("id", id); put("date", date); put("what", what); put("amount", amount)
        put("gstFree", gstFree); put("check", check)
        put("category", category); put("note", note); put("from", from)
        put("receipt", receipt); put("addedAt", addedAt)
    }

    companion object {

        /**
         * The longest word of four or more letters in the description, skipping
         * common bank wording; null if there is none.
         */
        fun matcher(what: String): String? {
            val skip = setOf("eftpos","online","visa","card","payment","purchase",
                "australia","melbourne","sydney","from","trns")
            // Dots stay inside words, so "uber.com" counts as one word, and on a tie the first
            // longest wins.
            return what.lowercase()
                .split(Regex("[^\\p{L}.]+"))
                .filter { it.length >= 4 && it !in skip }
                .maxByOrNull { it.length }
        }

        /**
         * The id is whole seconds, amount to two places and the first 40 characters. For example,
         * 1700000000.0, -12.5 and "COFFEE" give "1700000000|-12.50|COFFEE". Locale.ROOT keeps the
         * decimal point fixed, and nth > 0 adds "#nth" so identical lines on one statement stay
         * distinct.
         */
        fun make(date: Double, what: String, amount: Double, from: String, nth: Int = 0): Entry =
            Entry(
                id = "${date.toLong()}|${String.format(Locale.ROOT, "%.2f", amount)}|${what.take(40)}" +
                    if (nth > 0) "#$nth" else "",
                date = date, what = what, amount = amount, from = from
            )

        /**
         * Returns null if id, date or amount is missing; other fields fall back to defaults, and
         * addedAt to now.
         */
        fun of(o: JsonObject): Entry? { return Entry(
            id = str(o, "id") ?: return null,
            date = dbl(o, "date") ?: return null,
            what = str(o, "what") ?: "",
            amount = dbl(o, "amount") ?: return null,
            gstFree = bool(o, "gstFree") ?: false,
            check = bool(o, "check") ?: false,
            category = str(o, "category"),
            note = str(o, "note"),
            from = str(o, "from") ?: "",
            receipt = str(o, "receipt"),
            addedAt = dbl(o, "addedAt") ?: (System.currentTimeMillis() / 1000.0)
        ) }
    }
}

/** A copy whose overseas flag is `check`: an overseas charge is flagged and counts no GST. */
fun Entry.copy(category: String? = this.category, gstFree: Boolean = this.gstFree, overseas: Boolean): Entry =
    copy(category = category, gstFree = gstFree, check = overseas)

/** A copy tied to the receipt of that name. */
fun Entry.copy(name: String?): Entry = copy(receipt = name)
