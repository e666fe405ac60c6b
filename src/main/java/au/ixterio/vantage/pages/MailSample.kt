/*
 * Serves made-up mail listings and messages while the VANTAGE_MAIL_SAMPLE variable is set, and
 * returns null otherwise. The sample domain is read from Mail.target, and the address, inbox and
 * sent lists are getters, so each access rebuilds them with fresh ago() times. listing narrows a
 * pool by group, address and search words, while message finds an id across inbox and sent items.
 */
package au.ixterio.vantage.pages

import java.time.OffsetDateTime

/**
 * Made-up mail, shown only when the VANTAGE_MAIL_SAMPLE environment variable is set.
 */
internal object MailSample {
    val on: Boolean get() = System.getenv("VANTAGE_MAIL_SAMPLE") != null
    /**
     * Gives the time min minutes before now as ISO-8601 text with its offset.
     */
    private fun ago(min: Long) = OffsetDateTime.now().minusMinutes(min).toString()
    /**
     * A target id of "ixterio" picks the first domain; a null or other target picks the second.
     */
    private val domain get() = if (Mail.target?.id == "ixterio") "bluefern.example" else "tidewater.example"

    private val addresses get() = if (domain == "bluefern.example") listOf(
        MailAddress("hello@bluefern.example", "Bluefern", 9, 2),
        MailAddress("support@bluefern.example", "Bluefern Support", 4, 1),
        MailAddress("invoice@bluefern.example", "Bluefern Accounts", 3, 0),
    ) else listOf(
        MailAddress("tidewater.supply@mailbox.example", "Tidewater Supply", 4, 0),
        MailAddress("hello@tidewater.example", "Tidewater Supply", 12, 2),
        MailAddress("support@tidewater.example", "Tidewater Supply Support", 3, 0),
        MailAddress("orders.tidewater@mailbox.example", null, 5, 1),
    )

    private val items get() = listOf(
        MailItem("1", Person("Jo Rivers", "jo@lakeside.example"), "Where's my neck fan?", ago(19), "I ordered the neck fan last week and haven't heard anything.", "customers", true, true, false, "bag.fill", "Order #1009 · paid $55.00", "support@${domain}", null),
        MailItem("2", Person("Kettle Kitchen", "accounts@kettlekitchen.example"), "Re: Invoice INV-7", ago(1440), "I paid this on Friday, can you check?", "money", true, true, false, null, null, "invoice@${domain}", null),
        MailItem("3", Person("Ridge Wholesale", "sales@ridgewholesale.example"), "Bath mat restock", ago(1500), "We can ship 40 by 8 Oct if you confirm today.", "suppliers", true, false, false, null, null, "hello@${domain}", null),
    )

    private val sent get() = listOf(
        MailItem("s1", Person(null, "invoice@$domain"), "Invoice INV-8 from Bluefern", ago(95), "Hi Lee, your invoice for September is attached.", "sent", false, false, false, null, null, null,
            SentInfo("lee@elmclinic.example", "the owner's MacBook Pro", "Invoice", "resend")),
        MailItem("s2", Person(null, "support@$domain"), "Re: Where's my neck fan?", ago(300), "Sorry for the wait, it ships tomorrow.", "sent", false, false, false, null, null, null,
            SentInfo("jo@lakeside.example", "Mobile", null, "resend")),
    )

    fun listing(group: String, address: String?, q: String): Listing? {
        if (!on) return null
        val groups = listOf(
            MailGroup("reply", "Needs a reply", 3, 2),
            MailGroup("customers", "Customers", 12, 1),
            MailGroup("money", "Orders and money", 8, 1),
            MailGroup("suppliers", "Suppliers", 4, 0),
            MailGroup("people", "Other people", 6, 0),
            MailGroup("services", "From your services", 21, 3),
            MailGroup("newsletters", "Newsletters", 37, 30),
            MailGroup("all", "Everything", 88, 35),
            MailGroup("sent", "Sent", 2, 0),
        )
        // "reply" and "all" both use every inbox item, and other names keep items whose group
        // matches, so "money" keeps only item 2.
        val pool = when (group) {
            "all" -> items; "sent" -> sent; "reply" -> items
            else -> items.filter { it.group == group }
        }
        // Splitting on single spaces leaves empty pieces; dropping them means an empty query gives
        // no words, so every item passes.
        val words = q.lowercase().split(" ").filter { it.isNotBlank() }
        // A null cameTo falls back to the sender's email, which is how sent items match their From
        // address.
        val shown = pool.filter { m ->
            (address == null || (m.cameTo ?: m.from?.email) == address)
        }.filter { m ->
            val hay = ((m.from?.name ?: "") + " " + (m.from?.email ?: "") + " " + m.subject + " " + m.gist).lowercase()
            // Every word must appear in the joined text, so "neck fan" keeps item 1 from the
            // inbox.
            words.all { hay.contains(it) }
        }
        // The sync time is 90 seconds before now, given as a Double.
        return Listing(true, if (domain == "bluefern.example") "hello@bluefern.example" else "tidewater.supply@mailbox.example", "ok", null,
            System.currentTimeMillis() - 90_000.0, groups, shown, addresses)
    }

    fun message(id: String): Message? {
        if (!on) return null
        val m = (items + sent).firstOrNull { it.id == id } ?: return null
        // Item 3 has its own body and sent items repeat their gist, while all other ids share one
        // fixed body.
        val body = when {
            id == "3" -> "We can ship 40 by 8 Oct if you confirm today.\n\nRegards,\nRidge Wholesale"
            m.sent != null -> "${m.gist}\n\nThanks,\nBluefern"
            else -> "Hi,\n\nI ordered the neck fan last week and haven't heard anything. Any idea when it'll ship? I need it before my trip on the 9th.\n\nThanks,\nJo"
        }
        // Sent items have no cameTo, so the recipient falls back to the hello address on the
        // domain.
        return Message(m, Person(null, m.cameTo ?: "hello@$domain"), body, null, null, emptyList())
    }
}
