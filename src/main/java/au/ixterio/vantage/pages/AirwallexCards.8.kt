package au.ixterio.vantage.pages

object AirwallexCards {

    // A limit over an interval: the amount and, when known, how much of it is left.
    class Period(
        val interval: String,
        val amount: Double,
        val remaining: Double? = null
    )

    /**
     * Timestamps come from at() and until(), which are relative to the current time, so the sample
     * dates shift with every run.
     */
    object Sample {
        val revolutCards = setOf("c5", "c9") // sample card ids on the Revolut Cards source
        // Revolut Cards spend categories, keyed by the lowercase name.
        val revolutCategories = listOf("Accommodation", "Advertising", "Airlines", "Cash", "Education",
            "Entertainment", "Financial", "Fuel", "Furniture", "General", "Government", "Groceries", "Hardware", "Health",
            "Restaurants", "Services", "Shopping", "Software", "Transport", "Utilities").map { Cat(it.lowercase(), it) }
        // Sample merchant brands.
        val brands = listOf("Northwind Hosting", "Tabletop Data", "Paperline Docs", "Streamly", "Crazy Domains", "Cloudline", "Domain Desk", "Fieldline Supplies", "Ringo Voice", "Crate and Co").mapIndexed { i, n -> Brand("brand-000$i-sample", n) }
        // Limit periods, by key.
        val normals: MutableMap<String, List<Period>> = linkedMapOf()
        // Sample cardholders.
        val holders = listOf(Holder("h1", "Alex Morgan"), Holder("h2", "Sam Lee"), Holder("h3", "Priya Nair"), Holder("h4", "Jordan Wells"))
        // Builds a sample card with a per-charge limit and a limit for the given interval.
        fun card(
            id: String, name: String, last: String, cur: String, cap: Double,
            every: String, used: Double, status: String = "active", personal: Boolean = false, locked: Boolean = true, purpose: String = "SUBSCRIPTIONS", holder: String = "h1", made: Double = 200.0,
            single: Boolean = false, physical: Boolean = false, employee: Boolean = false
        ): Card {
            // The per-transaction limit has no remaining amount; only the interval limit tracks
            // usage.
            val lpt = Period("PER_TRANSACTION", cap)
            // Remaining is cap minus used. For c1 that is 120.0 - 86.40 = 33.60.
            val monthly = Period(every, cap, cap - used)
            // The merchant lock uses the id without its first letter, modulo 4. For example, c5
            // gives 5 % 4 = 1, so it is locked to "Tabletop Data". A non-numeric id falls back to
            // brand 0.
            return Card(id, name, last, "VISA", status, cur, cap, monthly, used, locked, true, single, purpose, personal, holder, at(made), if (physical) "physical" else "virtual", employee = employee,
                limits = listOf(lpt, Period(every, cap, cap - used)),
                // locked cards are tied to one of the first four brands, picked by the card's number
                merchantIds = if (locked) listOf(brands[(id.drop(1).toIntOrNull() ?: 0) % 4].id) else emptyList(),
                categories = emptyList(),
                types = Types(false, true, true, true),
                more = emptyList())
        }
        // Sample cards.
        private val cards: List<Card> = seeded(listOf(
            card("c1", "Website hosting", "4417", "USD", 120.0, "MONTHLY", 86.40, made = 320.0),
            card("c2", "Database", "7731", "USD", 30.0, "MONTHLY", 28.50, made = 290.0),
            card("c3", "Email and docs", "2290", "AUD", 60.0, "MONTHLY", 41.80, made = 400.0),
            card("c4", "Domains", "6623", "AUD", 60.0, "YEARLY", 32.0, locked = false, purpose = "ONLINE_PURCHASING", made = 500.0),
            card("c5", "Phone line", "5108", "AUD", 40.0, "MONTHLY", 29.95, purpose = "BUSINESS_EXPENSES", holder = "h2", made = 150.0),
            card("c6", "Design tools", "3384", "USD", 30.0, "MONTHLY", 0.0, status = "frozen", made = 260.0),
            card("c7", "Personal: streaming", "9012", "AUD", 20.0, "MONTHLY", 16.99, personal = true, made = 600.0),
            card("c9", "Sam Lee", "7853", "AUD", 500.0, "MONTHLY", 212.40, locked = false, purpose = "BUSINESS_EXPENSES", holder = "h2", made = 90.0, physical = true, employee = true),
            card("c10", "Alex Morgan", "3920", "AUD", 300.0, "MONTHLY", 64.10, locked = false, purpose = "TRAVEL_EXPENSES", holder = "h1", made = 60.0, employee = true),
            card("c8", "Old phone line", "1111", "AUD", 20.0, "MONTHLY", 0.0, status = "closed", made = 700.0)
        ))

        /** Per-month scale factors for the sample spend. */
        private val growth = listOf(1.0, 0.92, 1.08, 0.84, 0.77, 0.81, 0.69, 0.63, 0.66, 0.58, 0.52, 0.55)

        /** Sample spend rows, newest first. */
        private val spend: List<Spend> by lazy {
            (monthly("c1", "Website hosting", "Northwind Hosting", 86.40, "USD", 3, 12, true) +
            monthly("c2", "Database", "Tabletop Data", 28.50, "USD", 5, 9, true) +
            monthly("c3", "Email and docs", "Paperline Docs", 41.80, "AUD", 8, 12) +
            monthly("c5", "Phone line", "Ringo Voice", 29.95, "AUD", 1, 6) +
            monthly("c7", "Personal: streaming", "Streamly", 16.99, "AUD", 11, 12) +
            monthly("c9", "Sam Lee", "Fieldline Supplies", 212.40, "AUD", 6, 3, true) +
            listOf(
                Spend("d1", "c2", "Database", "Tabletop Data", 45.00, "USD", "declined", decline_reason = "EXCEEDS_LIMIT", created = at(0.3)),
                Spend("d2", "c4", "Domains", "Domain Desk", 32.00, "AUD", "paid", created = at(130.0)),
                Spend("d3", "c1", "Website hosting", "Northwind Hosting", 12.00, "USD", "pending", created = at(0.1)),
            )).sortedByDescending { it.created }
        }

        private val madeWith: MutableMap<String, String> = linkedMapOf()

        /** An ISO timestamp this many days ago. */
        fun at(days: Double): String =
            java.time.ZonedDateTime.now().minusSeconds((days * 86_400).toLong()).toOffsetDateTime().toString()

        fun controls(card: String): Controls? {
            // An unknown card id returns null before either environment switch is read.
            val c = cards.firstOrNull { it.id == card } ?: return null
            // When this is set to "fail", known cards also return null, the same as an unknown id.
            if (env("VANTAGE_CARDS_CONTROLS") == "fail") return null                    // simulated load failure
            val old = env("VANTAGE_CARDS_PARTS") == "old"                               // simulate a reply without parts
            // Revolut Cards controls carry no limits, types or merchants, and expose only the
            // "dates" and "categories" parts. Their category list is the Revolut one.
            if (srcOf(card) == "revolutcards")
                return Controls(c.id, c.currency, null, c.from, c.to, c.categories ?: emptyList(), null, c.more, false, emptyList(), revolutCategories, listOf("dates", "categories"), sdk = true)
            // The "contacts" part is offered only when employee is not true, so a null employee
            // flag still gets it.
            val parts = listOf("limits", "manyLimits", "perCharge", "currency", "dates", "merchants", "categories", "types", "temp") + if (c.employee == true) emptyList() else listOf("contacts")
            // Merchant ids with no matching brand are dropped. The "old" reply leaves parts,
            // currencies and the maximum null. The maximum is 50,000 for USD cards and 75,000 for
            // all others.
            return Controls(c.id, c.currency, c.limits, c.from, c.to, c.categories, c.types, c.more, c.singleUse, (c.merchantIds ?: emptyList()).mapNotNull { id -> brands.firstOrNull { it.id == id } }, CW.categories.map { Cat(it.first, it.second) }, if (old) null else parts, if (old) null else listOf("AUD", "USD", "EUR", "GBP", "NZD", "SGD", "HKD"), if (old) null else if (c.currency == "USD") 500.0 * 100 else 750.0 * 100, c.contacts ?: emptyList())
        }

        /** Mock exchange rate between two currencies via their AUD values; null when either currency
         *  is unknown or VANTAGE_CARDS_RATE is "fail". */
        fun rate(from: String, to: String): Double? {
            // The values are AUD per unit of each currency. HKD has no entry, so any rate
            // involving it returns null.
            val aud = mapOf("AUD" to 1.0, "USD" to 1.54, "EUR" to 1.62, "GBP" to 1.95, "NZD" to 0.91, "SGD" to 1.14)
            if (env("VANTAGE_CARDS_RATE") == "fail") return null
            // Either currency missing from the table gives null rather than a rate.
            val f = aud[from] ?: return null; val t = aud[to] ?: return null
            // For example, AUD to USD is 1.0 / 1.54 = 0.6493506..., which gives 0.649351. USD to
            // AUD gives 1.54.
            return Math.round((f / t) * 1_000_000) / 1_000_000.0 // round to six decimal places
        }

        /** An ISO instant at the end (23:59:59 local time) of the day this many days from now. */
        fun until(days: Double): String =
            java.time.ZonedDateTime.now().plusSeconds((days * 86_400).toLong())
                .toLocalDate().atTime(23, 59, 59).atZone(java.time.ZoneId.systemDefault())
                .toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()
    }
}
