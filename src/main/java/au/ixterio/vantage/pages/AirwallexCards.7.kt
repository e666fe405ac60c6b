package au.ixterio.vantage.pages

object AirwallexCards {

    // A funding account that cards can draw from.
    data class Src(val id: String, val name: String)

    data class Cat(val code: String, val name: String)

    // Spending controls of a card; every field is optional.
    class Controls(
        val id: String? = null,
        val currency: String? = null,
        val limits: List<Period>? = null,
        val from: String? = null,
        val to: String? = null,
        val categories: List<String>? = null,
        val types: Types? = null,
        val more: List<String>? = null,
        val singleUse: Boolean? = null,
        val merchants: List<Brand>? = null,
        val allCategories: List<Cat>? = null,
        val parts: List<String>? = null,
        val currencies: List<String>? = null,
        val maxPerCharge: Double? = null,
        val contacts: List<String>? = null,
        val dayDates: Boolean? = null
    )

    class Details(
        val number: String?,
        val cvv: String?,
        val expMonth: Int?,
        val expYear: Int?,
        val name: String?,
        val address: String? = null
    )

    /**
     * Only done must be passed, and it may still be null.
     */
    class Done(
        val done: String?,
        val id: String? = null,
        val note: String? = null,
        val amount: Double? = null,
        val problem: String? = null
    )

    data class Holder(val id: String, val name: String, val source: String? = null)

    /**
     * Sealed, so a when over Load must cover Failed, Got and NotConnected with no else branch.
     */
    sealed class Load {
        class Failed(val message: String) : Load()

        class Got(val page: Page) : Load()

        data object NotConnected : Load()
    }

    class Orig(val amount: Double, val currency: String)

    class Page(
        val cards: List<Card> = emptyList(),
        val balances: List<Bal> = emptyList(),
        val spend: List<Spend> = emptyList(),
        val holders: List<Holder> = emptyList(),
        val waiting: List<String> = emptyList(),
        val mode: String? = null,
        val sources: List<Src> = emptyList(),
        val default: String? = null
    ) {
        /**
         * Page is not a data class, so this copy is written by hand. Any field added to the
         * constructor must also be added here, or copies will silently reset it to its default.
         */
        fun copy(
            cards: List<Card> = this.cards,
            balances: List<Bal> = this.balances,
            spend: List<Spend> = this.spend,
            holders: List<Holder> = this.holders,
            waiting: List<String> = this.waiting,
            mode: String? = this.mode,
            sources: List<Src> = this.sources,
            default: String? = this.default
        ): Page = Page(cards, balances, spend, holders, waiting, mode, sources, default)
    }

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
        val normals: Map<String, List<Period>> = emptyMap()
        val holders: List<Holder> = emptyList()
        val cards: List<Card> = emptyList()
        val growth: List<Double> = emptyList()
        /**
         * Lazy like the rest only in timing; it still yields an empty list.
         */
        val spend: List<Spend> by lazy { emptyList() }
        val revolutCards: Set<String> = emptySet()
        val madeWith: Map<String, String> = emptyMap()
    }

    data class Brand(val name: String, val color: String)

    data class StripeRaw(val id: String, val label: String, val currency: String? = null, val ledger: String? = null,
                         val last: Double? = null, val committed: Double? = null,
                         val per_day: Double? = null, val provision: Double? = null)

    /**
     * Line is never null; it is an empty string when not given.
     */
    data class StripeBal(val id: String, val kind: String, val label: String, val line: String = "")

    /**
     * A transaction with no currency is treated as USD; created may be null.
     */
    data class StripeTx(val hash: String, val created: Long? = null, val title: String? = null,
                        val amount: Double? = null, val currency: String = "USD", val via: String? = null)

    data class Types(val giftcard: Boolean? = null, val physical: Boolean? = null)
}
