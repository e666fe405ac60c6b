package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Helpers for the company card page: reads the page's JSON into plain
 * Kotlin values.
 */
object AirwallexCards {

    /** Either a value or a plain-spoken message. */
    sealed class Answer<out T> {
        class Ok<T>(val value: T) : Answer<T>()
        /**
         * Being an Answer<Nothing>, a No fits wherever any Answer<T> is expected.
         */
        class No(val message: String) : Answer<Nothing>()
    }

    /** A spend limit: its interval, its amount and, if reported, what remains of it. */
    class Period(
        val interval: String,
        val amount: Double,
        val remaining: Double? = null,
    )

    /** One card, as the phone holds it. */
    data class Card(
        val id: String,
        val nickname: String,
        val last4: String?,
        val brand: String?,
        val status: String,
        val currency: String?,
        val perCharge: Double?,
        val limit: Period?,
        val used: Double?,
        val locked: Boolean?,
        val cashBlocked: Boolean?,
        val singleUse: Boolean?,
        val purpose: String?,
        val personal: Boolean?,
        val holder: String?,
        val at: String?,
        val formFactor: String?,
        val employee: Boolean?,
        val source: String?,
        val limits: List<Period>?,
        val from: String?,
        val to: String?,
        val merchantIds: List<String>?,
        val categories: List<String>?,
        val types: Types?,
        val more: List<String>?,
        val contacts: List<String>?,
        val temp: Temp?,
        val expiry: String?,
    )

    /** A balance, with what is pending and where it came from. */
    data class Bal(
        val currency: String,
        val available: Double,
        val pending: Double? = null,
        val source: String? = null,
    )

    /** One recent card spend. */
    data class Spend(
        val amount: Double,
        val currency: String?,
        val detail: String?,
        val card: String?,
        val brand: String?,
        val at: String?,
    )

    /** One cardholder. */
    data class Holder(
        val id: String,
        val name: String,
        val source: String?,
    )

    /** One card source's connector state. */
    data class Src(
        val key: String,
        val name: String,
        val ok: Boolean,
        val problem: String?,
        val mode: String?,
        val waiting: List<String>,
        val can: List<String>,
    )

    /** The whole page. */
    data class Page(
        val cards: List<Card>,
        val balances: List<Bal>,
        val spend: List<Spend>,
        val holders: List<Holder>,
        val waiting: List<String>,
        val mode: String?,
        val sources: List<Src>,
        val anchor: String?,
    )

    /** The limits under [k], or null when the key does not hold an array; entries without an interval are skipped. */
    private fun JsonObject.periods(k: String): List<Period>? =
        (this[k] as? JsonArray)?.mapNotNull {
            (it as? JsonObject)?.let { p ->
                val interval = p.str("interval")
                // Unlike the single card period, which defaults its interval, a limit here without
                // one is dropped, not guessed.
                if (interval == null) null
                else Period(interval, p.dbl("amount") ?: 0.0, p.dbl("remaining"))
            }
        }

    /** The strings under [k], or null when the key does not hold an array. */
    private fun JsonObject.texts(k: String): List<String>? =
        if (this[k] is JsonArray) strings(k) else null

    /**
     * Each flag stays null when unreported, so unknown differs from false.
     */
    private fun parseTypes(o: JsonObject?): Types? = o?.let {
        Types(it.bool("cash"), it.bool("international"), it.bool("online"), it.bool("contactless"))
    }

    /**
     * A merchant without an id is dropped, and one without a name shows its id.
     */
    private fun parseBrand(o: JsonObject): Brand? = o.str("id")?.let {
        Brand(it, o.str("name") ?: it, o.str("logo"))
    }

    /**
     * List fields are null when the key is not an array, so an absent list stays distinct from an
     * empty one.
     */
    fun parseControls(o: JsonObject): Controls = Controls(
        o.str("id"),
        o.str("currency"),
        o.periods("limits"),
        o.str("from"),
        o.str("to"),
        o.texts("categories"),
        parseTypes(o.o("types")),
        o.texts("more"),
        o.bool("singleUse"),
        if (o["merchants"] is JsonArray) o.list("merchants").mapNotNull(::parseBrand) else null,
        if (o["allCategories"] is JsonArray) {
            // Categories without a code are dropped; a nameless one is labelled from its code, so
            // code 5812 becomes "Category 5812".
            o.list("allCategories").mapNotNull { c ->
                c.str("code")?.let { Cat(it, c.str("name") ?: "Category $it") }
            }
        } else null,
        o.texts("parts"),
        o.texts("currencies"),
        o.dbl("maxPerCharge"),
        o.texts("contacts"),
        o.bool("dayDates"),
    )

    private fun parseSrc(o: JsonObject): Src {
        // A source without a kind throws here, and because parse maps every source, one such entry
        // fails the whole page.
        val k = o.onlyText("kind") ?: error("missing kind")
        // The name falls back to the kind, and a source that does not report "ok" counts as ok.
        return Src(
            k,
            o.onlyText("name") ?: k,
            o.onlyBool("ok") ?: true,
            o.onlyText("problem"),
            o.onlyText("mode"),
            o.onlyTexts("waiting"),
            o.onlyTexts("can"),
        )
    }

    /**
     * The anchor comes from the "default" key. A temporary limit is built only when it has an
     * amount.
     */
    fun parse(o: JsonObject): Page = Page(
        o.list("cards").map {
            // Only a missing id throws; other text fields fall back to defaults or null, and the
            // period interval defaults to "MONTHLY" where the limits list instead drops entries
            // without one.
            Card(
                it.str("id") ?: error("missing id"),
                it.str("name") ?: "Card",
                it.str("last4"),
                it.str("brand"),
                it.str("status") ?: "other",
                it.str("currency"),
                it.dbl("perCharge"),
                it.o("period")?.let { p ->
                    Period(p.str("interval") ?: "MONTHLY", p.dbl("amount") ?: 0.0, p.dbl("remaining"))
                },
                it.dbl("used"),
                it.bool("locked"),
                it.bool("cashBlocked"),
                it.bool("singleUse"),
                it.str("purpose"),
                it.bool("personal"),
                it.str("holder"),
                it.str("at"),
                it.str("formFactor"),
                it.bool("employee"),
                it.str("source"),
                it.periods("limits"),
                it.str("from"),
                it.str("to"),
                it.texts("merchantIds"),
                it.texts("categories"),
                parseTypes(it.o("types")),
                it.texts("more"),
                it.texts("contacts"),
                expiry = it.str("expiry"),
                temp = it.o("temp")?.let { t ->
                    t.dbl("amount")?.let { a ->
                        Temp(a, t.str("until"), t.dbl("normal"), t.bool("overdue"))
                    }
                },
            )
        },
        o.list("balances").map {
            // A balance without a currency is taken as AUD, and one without an available amount as
            // 0.0.
            Bal(it.str("currency") ?: "AUD", it.dbl("available") ?: 0.0, it.dbl("pending"), it.str("source"))
        },
        o.list("spend").map(::parseSpend),
        o.list("holders").map {
            // A holder without an id is kept with an empty one, unlike a card, which throws.
            Holder(it.str("id") ?: "", it.str("name") ?: "Cardholder", it.str("source"))
        },
        o.strings("waiting"),
        o.str("mode"),
        o.list("sources").map(::parseSrc),
        o.str("default"),
    )

}
