/*
 * Models cards, balances, holders, spend and connected providers as records, and serves a sample
 * Cards page from in-memory lists held in Sample. Card limits change only by replacing a card in
 * Sample.cards with a copy. raise() saves the card's current limits in normals before lifting
 * them, and lower() restores from that saved list and then clears it, so lower() does nothing
 * unless a raise or the seeding of c3 came first. The page getter builds a new Page on each read,
 * tagging each card and charge with a provider kind from srcOf(). When a single provider is set,
 * it narrows the result to that provider.
 */
package au.ixterio.vantage.pages

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Cards + spend backend. Airwallex and Revolut Business sit behind this one service; the Sample
// serves the merged Cards page until the real registries are wired.
object AirwallexCards {
    /**
     * supported lists the action keys a provider allows: both sample sources give newcard,
     * purpose, controls and limit, and only airwallex adds templimit and tempoff.
     */
    data class Src(
        val kind: String, val name: String, val connected: Boolean,
        val lastSync: String? = null, val status: String? = null,
        val issuerCardIds: List<String> = emptyList(),
        val supported: List<String> = emptyList(),
        val reason: String? = null,
        val guide: String? = null, val connectUrl: String? = null,
        val promote: Boolean = false,
    )
    /**
     * A plain class, not a data class, so it has no copy() and compares by identity; remaining is
     * left null for the PER_TRANSACTION periods built in Sample.
     */
    class Period(val interval: String, val amount: Double, val remaining: Double? = null)

    /**
     * limit and txLimit mirror the first non-PER_TRANSACTION and the first PER_TRANSACTION entries
     * of limits; raise(), lower() and seeding keep the three in step.
     */
    data class Card(
        val id: String, val label: String, val last4: String, val type: String, val state: String,
        val form: String? = null, val color: String? = null, val limit: Period? = null,
        val used: Double? = null, val limits: List<Period>? = null, val txLimit: Double? = null,
        val nickname: String? = null, val source: String? = null,
        val holders: List<String>? = null, val apple: Boolean? = null, val cues: List<String>? = null,
        val purposes: List<String>? = null,
        val created: String? = null, val expiry: String? = null, val blockedMCC: String? = null,
        val temp: Temp? = null, val guide: String? = null, val expiryDate: String? = null,
        val visibility: String? = null, val bin: String? = null, val resumable: Boolean? = null,
        val verified: Boolean? = null, val materialState: String? = null,
    )

    class Bal(val currency: String, val amount: Double, val reserved: Double? = null, val source: String? = null)

    class Holder(val id: String, val name: String, val source: String? = null)

    /**
     * source is filled by the page getter from srcOf(card); in monthly(), at is set from
     * toOffsetDateTime().toString().
     */
    data class Spend(
        val id: String, val card: String, val merchant: String, val category: String,
        val amount: Double, val currency: String, val state: String, val note: String? = null,
        val country: String? = null, val isTap: Boolean? = null, val isVirtual: Boolean? = null,
        val at: String? = null, val receipt: String? = null, val kind: String? = null,
        val source: String? = null,
    )

    /**
     * amount is the lifted cap, expires is a display date from until(), and normalCap is the main
     * limit saved before the raise.
     */
    class Temp(val amount: Double, val expires: String, val normalCap: Double? = null, val overdue: Boolean? = null)

    /**
     * state, sources and primary have defaults, so a Page can be built from the three lists alone.
     */
    data class Page(
        val cards: List<Card>,
        val balances: List<Bal>,
        val spend: List<Spend>,
        val holders: List<Holder> = emptyList(),
        val subs: List<Card> = emptyList(),
        val state: String = "",
        val sources: List<Src> = emptyList(),
        val primary: String = "",
    )

    /**
     * A card with no source is exactly one of addsToWallet or ready, split on apple being true; a
     * card with a source is neither.
     */
    val Card.addsToWallet: Boolean get() = apple == true && source == null
    val Card.wallet: Boolean get() = apple == true
    val Card.ready: Boolean get() = source == null && apple != true
    val Card.isDigital: Boolean get() = form == "Virtual"
    /**
     * A null form is not "Virtual", so such a card reports "Visa".
     */
    val Card.issuer: String get() = if (isDigital) "AWX Payments" else "Visa"

    /**
     * Holds the mutable sample state; raise() and lower() address a card by its index in cards,
     * and an index outside the list throws.
     */
    object Sample {
        private val brands: List<Brand> = emptyList()
        // A card's limits from before a temporary raise, keyed by card id.
        private val normals: MutableMap<String, List<Period>> = mutableMapOf()
        val holders: List<Holder> = emptyList()
        /**
         * normals is declared above, so it already exists when seeded() runs in this initializer;
         * the c3 step writes into it.
         */
        val cards: MutableList<Card> = seeded(emptyList())
        private val growth: List<Double> = emptyList()
        val spend: List<Spend> by lazy { emptyList() }
        private val revolutCards: Set<String> = emptySet()
        private val madeWith: Map<String, String> = emptyMap()

        // Temporarily lifts the card's main (non per-transaction) limit to amount.
        fun raise(i: Int, amount: Double, until: String, overdue: Boolean = false) {
            val c = cards[i]
            val was = c.limits ?: emptyList()
            // The main limit is the first period that is not per-transaction; a card with no such
            // period, or no limits at all, is left unchanged.
            val main = was.firstOrNull { it.interval != "PER_TRANSACTION" } ?: return
            // Only the first raise stores the originals, so a second raise before lower() still
            // restores the pre-raise limits.
            if (normals[c.id] == null) normals[c.id] = was
            val used = c.used ?: 0.0
            // Every period sharing main's interval gets the new amount, with remaining floored at
            // zero: amount 150 with used 40 leaves 110, and used 200 leaves 0. A per-transaction
            // cap below amount is lifted to amount; a higher one stays.
            val now = was.map { l ->
                if (l.interval == main.interval) Period(l.interval, amount, maxOf(0.0, amount - used))
                else if (l.interval == "PER_TRANSACTION" && l.amount < amount) Period(l.interval, amount)
                else l
            }
            // txLimit and limit are taken again from the new list, so either becomes null if that
            // kind of period is absent; normalCap comes from the saved originals rather than from
            // was, and the two differ on a repeated raise.
            cards[i] = c.copy(
                txLimit = now.firstOrNull { it.interval == "PER_TRANSACTION" }?.amount,
                limit = now.firstOrNull { it.interval != "PER_TRANSACTION" },
                limits = now,
                temp = Temp(amount, until, normals[c.id]?.firstOrNull { it.interval != "PER_TRANSACTION" }?.amount, overdue),
            )
        }

        // Restores the limits saved by raise() and drops the temporary cap.
        fun lower(i: Int) {
            val c = cards[i]
            // With no entry saved by raise() or seeding, the card is left as it is.
            val back = normals[c.id] ?: return
            val used = c.used ?: 0.0
            // remaining is recomputed from the current used rather than copied from the saved
            // periods: a saved monthly 60 with used 45 comes back with 15 left.
            val now = back.map {
                Period(it.interval, it.amount,
                    if (it.interval == "PER_TRANSACTION") null else maxOf(0.0, it.amount - used))
            }
            cards[i] = c.copy(
                txLimit = now.firstOrNull { it.interval == "PER_TRANSACTION" }?.amount,
                limit = now.firstOrNull { it.interval != "PER_TRANSACTION" },
                limits = now,
                temp = null,
            )
            // Dropping the entry lets the next raise() save the restored limits afresh.
            normals.remove(c.id)
        }

        /**
         * Case-insensitive prefix match under the root locale; an empty query matches every brand.
         */
        fun find(q: String): List<Brand> =
            brands.filter { it.name.lowercase(Locale.ROOT).startsWith(q.lowercase(Locale.ROOT)) }

        private fun seeded(list: List<Card>): MutableList<Card> {
            val all = list.toMutableList()
            // Replaces the card with the given id by f's result; an absent id is skipped, so
            // seeding an empty list changes nothing.
            fun put(id: String, f: (Card) -> Card) {
                val i = all.indexOfFirst { it.id == id }
                if (i >= 0) all[i] = f(all[i])
            }
            put("c1") { it.copy(holders = listOf("h3")) }
            put("c5") {
                it.copy(created = "2026-07-01", expiry = "2027-12-31", purposes = listOf("software", "utilities"),
                    cues = emptyList(), expiryDate = "06/2030")
            }
            put("c9") {
                it.copy(created = "2026-11-01", expiry = "2027-06-30",
                    purposes = listOf("fuel", "restaurants", "transport"),
                    cues = listOf("2 allowed merchants"), expiryDate = "11/2029")
            }
            put("c3") { c ->
                val late = AirwallexCards.env("VANTAGE_CARDS_TEMP") == "overdue"
                // Stores the pre-raise limits the same way raise() does, so lower() can restore
                // c3.
                normals["c3"] = c.limits ?: emptyList()
                val lims = listOf(
                    Period("PER_TRANSACTION", 150.0),
                    Period("MONTHLY", 150.0, 150.0 - (c.used ?: 0.0)),
                )
                // The expiry lies five days ahead, or two days past with overdue set when env
                // returns "overdue" for VANTAGE_CARDS_TEMP.
                val temp = Temp(150.0, until(if (late) -2.0 else 5.0), 60.0, late)
                c.copy(txLimit = 150.0, limit = lims[1], limits = lims, temp = temp)
            }
            return all
        }

        // One paid charge per month going back `months`, skipping dates still in the future.
        private fun monthly(
            card: String, name: String, merchant: String, amount: Double, cur: String, day: Int,
            months: Int, grows: Boolean = false,
        ): List<Spend> =
            (0 until months).mapNotNull { i ->
                val m = LocalDate.now().minusMonths(i.toLong())
                // The day is clamped to the month's length: day 31 falls on the 30th in a 30-day
                // month and on the 28th or 29th in February.
                val d = m.withDayOfMonth(minOf(day, m.lengthOfMonth())).atTime(9, 0)
                    .atZone(ZoneId.systemDefault())
                val a = if (grows) Math.round(amount * growth[i % growth.size] * 100) / 100.0 else amount
                // Charges dated after now are dropped, so the current month yields nothing until
                // its day has arrived.
                if (d.isAfter(ZonedDateTime.now())) null
                else Spend(id = "$card-$i", card = card, merchant = name, category = merchant, amount = a,
                    currency = cur, state = "paid", at = d.toOffsetDateTime().toString())
            }

        /**
         * An explicit madeWith entry wins over revolutCards membership; every other card falls to
         * "airwallex".
         */
        fun srcOf(card: String?): String =
            madeWith[card ?: ""] ?: if (revolutCards.contains(card ?: "")) "revolutcards" else "airwallex"

        /**
         * A getter, so each read builds a new Page from the current cards, and a raise or lower
         * shows on the next read.
         */
        val page: Page
            get() {
                val one = AirwallexCards.env("VANTAGE_CARDS_PROVIDER")
                // Spend is kept only when CW.date yields a time within the last 60 days; a null
                // result drops the entry.
                val p = Page(
                    cards.map {
                        val k = srcOf(it.id)
                        // Cards tagged revolutcards have limits, blockedMCC, visibility and
                        // holders cleared.
                        if (k == "revolutcards") it.copy(source = k, limits = null, blockedMCC = null,
                            visibility = null, holders = null)
                        else it.copy(source = k)
                    },
                    listOf(
                        Bal("AUD", 1412.6, 0.0, "airwallex"),
                        Bal("USD", 238.2, 0.0, "airwallex"),
                        Bal("AUD", 860.15, 0.0, "revolutcards"),
                    ),
                    spend.filter { CW.date(it.at)?.isAfter(ZonedDateTime.now().minusDays(60L)) ?: false }
                        .map { it.copy(source = srcOf(it.card)) },
                    listOf(
                        Holder("h1", "Casey Brook", "airwallex"),
                        Holder("h3", "Riley Shore", "airwallex"),
                        Holder("h4", "Dana Vale", "airwallex"),
                        Holder("h2", "Jamie Frost", "revolutcards"),
                    ),
                    emptyList(),
                    "live",
                    listOf(
                        Src("airwallex", "Airwallex", true, status = "live", issuerCardIds = emptyList(),
                            supported = listOf("newcard", "purpose", "controls", "limit", "templimit", "tempoff")),
                        Src("revolutcards", "Revolut Business", true, status = "live", issuerCardIds = emptyList(),
                            supported = listOf("newcard", "purpose", "controls", "limit")),
                    ),
                    "airwallex",
                )
                // When env returns a provider kind, the page goes through only(), and sources and
                // primary are narrowed to that kind.
                return if (one == null) p
                else AirwallexCards.only(p, one).copy(sources = p.sources.filter { it.kind == one }, primary = one)
            }

        /**
         * Days are truncated toward zero, so -2.0 gives two days ago; the month abbreviation
         * follows the default locale.
         */
        fun until(days: Double): String =
            LocalDate.now().plusDays(days.toLong()).format(DateTimeFormatter.ofPattern("dd MMM yyyy"))
    }
}
