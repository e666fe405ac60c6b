/*
 * Declares the data the Cards page works with. Answer is a result that holds either a value or a
 * message for the person. Card, Holder and Page carry what a load returns. Period is a limit with
 * an optional amount left, Src is a funding account, and Sample holds empty collections. A Page
 * gathers lists of the other types. A Card's holder is a plain string that the page matches
 * against Holder.id.
 */
package au.ixterio.vantage.pages

// Other versions of members of AirwallexCards: the built ones stand in AirwallexCards.kt.
object AirwallexCards {

    /** Every connector this adapter reads. Order is the order the page lists sources in. */
    private val kinds = listOf("money", "stripe")

    /** How a card action ended, and what to tell the person. */
    sealed class Answer<out T> {
        // Because T is declared out, an Ok<Card> is accepted wherever an Answer<Any> is expected.
        class Ok<T>(val value: T) : Answer<T>()
        /**
         * Typed as `Answer<Nothing>` so one `No` fits any `Answer<T>`.
         */
        class No(val message: String) : Answer<Nothing>()
    }

    /** Either a value or a plain-spoken message. */
    sealed class Answer<out T> {
        /**
         * Being sealed, a when over Ok and No covers every case without an else branch.
         */
        class Ok<T>(val value: T) : Answer<T>()
        /**
         * Being an Answer<Nothing>, a No fits wherever any Answer<T> is expected.
         */
        class No(val message: String) : Answer<Nothing>()
    }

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

    /** One cardholder. */
    data class Holder(
        val id: String,
        val name: String,
        val source: String?,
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


    /** One spend limit. */
    class Period(
        val interval: String,
        val amount: Double,
        val remaining: Double? = null,
    )

    // A funding account that cards can draw from.
    data class Src(val id: String, val name: String)

    /**
     * Remaining stays null when it is not known.
     */
    class Period(val interval: String, val amount: Double, val remaining: Double? = null)

    /**
     * Every sample collection is empty, so screens fed from here show no rows.
     */
    object Sample {
        val brands: List<Brand> = emptyList()
        val revolutCategories: List<Cat> = emptyList()
        // normals maps a string key to a list of Period; since the map is empty, every lookup
        // gives null.
        val normals: Map<String, List<Period>> = emptyMap()
        val holders: List<Holder> = emptyList()
        val cards: List<Card> = emptyList()
        val growth: List<Double> = emptyList()
        /**
         * Lazy like the rest only in timing; it still yields an empty list.
         */
        val spend: List<Spend> by lazy { emptyList() }
        // A Set, so membership is tested by value; since it is empty, every test answers false.
        val revolutCards: Set<String> = emptySet()
        // Empty, so every lookup by key finds nothing.
        val madeWith: Map<String, String> = emptyMap()
    }


        /** Session cards, newest first. */
        private val cards = mutableListOf<Card>()
        /**
         * This is a separate private mutable map, not Sample.madeWith, which is read-only and
         * empty; the two never share entries.
         */
        private val madeWith = mutableMapOf<String, String>()

    /**
     * color is kept as a plain string; nothing here parses or checks it.
     */
    data class Brand(val name: String, val color: String)

    // A limit over an interval: the amount and, when known, how much of it is left.
    class Period(
        val interval: String,
        val amount: Double,
        val remaining: Double? = null
    )

    /** A spending limit over one interval; [remaining] is null for per-transaction limits. */
    class Period(val interval: String, val amount: Double, val remaining: Double? = null)
    /**
     * An amount paired with its currency code as given; nothing here converts it.
     */
    class Orig(val amount: Double, val currency: String)
}
