package au.ixterio.vantage.pages

import java.time.Instant

/**
 * Data shapes for sending money, plus sample data to drive them.
 */
object MoneySend {

    // A PayID as {type, value} — the rail key for PayID payees.
    class PayID(val type: String?, val value: String?)

    // Your own balances can move between here.
    class Own(val id: String, val name: String, val currency: String, val balance: Double)

    // All a tool lets you send to. `waiting` names the tools that haven't answered a refresh yet.
    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)

    // How often a standing order repeats. `count` = total payments;
    // `until` = a last-pay date. Both null means open-ended.
    class Every(
        val every: String?,
        val until: String? = null,
        val count: Int? = null,
    )

    /**
     * `kind` holds the tool key and `toolName` its display name. `every` may be null.
     */
    class Schedule(
        val id: String, val kind: String?, val toolName: String?,
        val name: String?, val amount: Double?, val currency: String?,
        val fromName: String?, val reference: String?,
        val next: String?, val every: Every?,
        val remit: Boolean, val paused: Boolean = false,
        val skipping: String? = null,   // the next occurrence, if a skip is queued
    )

    class Shelf(val payees: List<Payee>, val leftovers: List<Leftover>)

    // ── Prototype sample state ──────────────────────────────────────────────────
    object Sample {
        /**
         * The default book, whose one balance "Main" is what sch_sample1 names as `fromName`.
         */
        val payees = Payees(
            accounts = listOf(Own("acc-aud-main", "Main", "AUD", 6905.12)),
            payees = listOf(
                Payee("cp-1", "Harbour Café", true, listOf(
                    Way("w1", "AUD", "BSB 062-000, account ending 5678", "AU", "CommBank", "Commonwealth Bank of Australia"),
                ), email = "payee1@mail.example"),
                Payee("cp-2", "Jo Citizen", false, listOf(
                    Way("w2", "AUD", "Revolut"),
                )),
                Payee("cp-3", "Northside Physio", true, listOf(
                    Way("w3", "AUD", "BSB 033-001, account ending 9921", "AU", "Westpac", "Westpac Banking Corporation"),
                )),
            ),
            // Nothing left waiting on a refresh.
            waiting = emptyList(),
        )
        // An Airwallex book: its own balances and its own payees.
        val airwallex = Payees(
            accounts = listOf(
                Own("AUD", "AUD balance", "AUD", 18420.55),
                Own("USD", "USD balance", "USD", 3210.40),
            ),
            payees = listOf(
                Payee("ben-1", "Canva Pty Ltd", true, listOf(
                    Way("ben-1", "AUD", "BSB 062-000, account ending 1180", "AU", "CommBank", "Commonwealth Bank of Australia"),
                ), email = "payee2@mail.example"),
                Payee("ben-2", "Rent, Collins St", true, listOf(
                    Way("ben-2", "AUD", "BSB 083-004, account ending 7731", "AU", "NAB", "National Australia Bank"),
                )),
            ),
            waiting = emptyList(),
        )
        // A Wise book: balances only, no payees.
        val wise = Payees(
            accounts = listOf(
                Own("wise-aud", "AUD balance", "AUD", 3120.40),
                Own("wise-usd", "USD balance", "USD", 812.00),
            ),
            payees = emptyList(),
            waiting = emptyList(),
        )
        /**
         * Mutable so schedules can be added, paused or dropped while the process runs. sch_sample2
         * queues a skip on the same date as its `next`, and sch_sample3 has no repeat rule at all.
         */
        val schedules = mutableListOf(
            Schedule("sch_sample1", "revolutcards", "Revolut Business", "Northside Physio", 180.00, "AUD",
                "Main", "Physio", "2026-12-01", Every("month"), remit = false, paused = true),
            Schedule("sch_sample2", "airwallex", "Airwallex", "Canva Pty Ltd", 250.00, "AUD",
                "AUD balance", "Invoice 1042", "2026-12-01", Every("month"), remit = true,
                skipping = "2026-12-01"),
            Schedule("sch_sample3", "wise", "Wise Business", "Harbour Café", 412.00, "AUD",
                "AUD balance", "Catering", "2026-12-04", every = null, remit = false),
        )
        /**
         * Starts at zero and, because Sample is an object, keeps counting for the life of the
         * process.
         */
        var polls = 0   // demo: counts checks
        // Newest first, one transfer for each state.
        val transfers = listOf(
            Transfer("tr-jo", "revolutcards", "Revolut Business", "Jo Citizen", 120.00, "AUD", ago(0.2), "Dinner", "processing"),
            Transfer("a5", "airwallex", "Airwallex", "Rent, Collins St", 2150.00, "AUD", ago(5.0), "December rent", "held",
                note = "Airwallex is checking this payment before it goes. They may ask you a question by email."),
            Transfer("a6", "airwallex", "Airwallex", "Canva Pty Ltd", 480.00, "AUD", ago(27.0), "INV-2041", "sent"),
            Transfer("tr-north", "wise", "Wise Business", "Northside Physio", 180.00, "AUD", ago(50.0), "Physio", "returned",
                note = "The receiving bank sent it back: the account is closed."),
            Transfer("r5", "revolutcards", "Revolut Business", "Harbour Café", 250.00, "AUD", ago(74.0), "INV-311", "failed",
                note = "The payee's bank didn't answer in time."),
            // A cancelled payment — history, neither active nor lost.
            Transfer("tr-old", "airwallex", "Airwallex", "Jo Citizen", 60.00, "AUD", ago(140.0), "Lunch", "cancelled"),
        )
        /**
         * Hours before now as an ISO-8601 UTC string; the fraction is cut to whole seconds, so
         * ago(0.2) is 720 seconds back. Sample starts once, when first used, so every sample time
         * is fixed from that moment and does not move as the clock advances.
         */
        private fun ago(h: Double) = Instant.now().minusSeconds((h * 3600).toLong()).toString()
        /**
         * Mutable. "ben-old-1" matches no payee id in the airwallex book, and its account ending
         * differs from ben-1's.
         */
        val leftovers = mutableListOf(
            Leftover("airwallex", "Airwallex", "ben-old-1", "Canva Pty Ltd", "BSB 062-000, account ending 1108"),
        )
        // Payees across all tools; `via` names the tools that reach each one.
        val book = mutableListOf(
            Payee("vp-harbour", "Harbour Café", true, listOf(
                Way("vw-harbour", "AUD", "BSB 062-000, account ending 5678", "AU", "CommBank", "Commonwealth Bank of Australia"),
            ), email = "payee1@mail.example", via = listOf("revolutcards", "airwallex")),
            Payee("vp-canva", "Canva Pty Ltd", true, listOf(
                Way("vw-canva", "AUD", "BSB 062-000, account ending 1180", "AU", "CommBank", "Commonwealth Bank of Australia"),
            ), email = "payee2@mail.example", via = listOf("airwallex")),
            Payee("vp-jo", "Jo Citizen", false, listOf(
                Way("vw-jo", "AUD", "BSB 082-001, account ending 4410", "AU", "NAB", "National Australia Bank"),
            ), via = listOf("revolutcards")),
            Payee("vp-northside", "Northside Physio", true, listOf(
                Way("vw-northside", "AUD", "BSB 033-001, account ending 9921", "AU", "Westpac", "Westpac Banking Corporation"),
            ), via = listOf("revolutcards", "wise")),
            // Payable by PayID, with no BSB.
            Payee("vp-mia", "Mia Nguyen", false, listOf(
                Way("vw-mia", "AUD", "PayID 0491 570 006", "AU", type = "payid",
                    payId = PayID("phone", "+61-491570006"), via = listOf("airwallex")),
            ), via = listOf("airwallex")),
        )

        // Payee–tool pairs ("payeeId tool") whose send book has gone stale
        val stale = mutableSetOf("vp-jo revolutcards")

        /**
         * Each sample fills exactly one of the second and third values, and email or phone may be
         * null.
         */
        val clients = listOf(
            Client("c-jo", "Jo Smith", null, "client1@mail.example", "0491 570 156"),
            Client("c-harbour", null, "Harbour Café", "client2@mail.example", null),
            Client("c-northside", null, "Northside Physio", null, "02 5550 1234"),
        )

        /**
         * Maps the tool keys used in `kind`, `via` and `stale` to the display names shown in
         * `toolName`. A key not listed here gives null.
         */
        val names = mapOf(
            "revolutcards" to "Revolut Business",
            "airwallex" to "Airwallex",
            "wise" to "Wise Business",
        )

        /**
         * Builds an AUD PayID way that only airwallex reaches. The label shows `shown`, while
         * PayID keeps the raw `type` and `value`; `words` is not used here.
         */
        fun payidWay(id: String, r: ReadPayID) = Way(
            id = id, currency = "AUD", label = "PayID ${r.shown}", country = "AU",
            type = "payid", payId = PayID(r.type, r.value), via = listOf("airwallex"),
        )
    }

    // ── PayID — read a payer-supplied receivable ───────────────────────────────────

    data class ReadPayID(val type: String, val value: String, val shown: String, val words: String)

}
