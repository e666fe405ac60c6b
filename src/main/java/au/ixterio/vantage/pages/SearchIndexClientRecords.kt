/*
 * Builds search records for the agency's own clients. It loads the client list, keeps clients
 * whose business is ixterio, and fetches each one's details in parallel. Each detail then yields
 * one client record, note or quote records from its facts, one merged record per quote number, and
 * one invoice record per money entry. A failed list call yields null rather than an empty list.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.instalmentWords
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

internal suspend fun clientRecordsBody(): List<SRecord>? = coroutineScope {
    // Any thrown error, or a result that is not a JsonObject, ends the whole load with null.
    val root = runCatching { Pulse.getOne("api/clients") as JsonObject }.getOrNull() ?: return@coroutineScope null
    // Clients with no "business" field count as ixterio.
    val own = root.list("clients").filter { (it.str("business") ?: "ixterio") == "ixterio" }
    // Fan the per-client detail calls out in parallel.
    val details = own.map { client -> async { fetchClient(client) } }.awaitAll()
        .filterNotNull()

    details.flatMap { d ->
        val clientId = d.int_("id") ?: 0
        // The contact name goes into the summary only when a company is the title, so it is never
        // shown twice.
        val name = d.str("company") ?: d.str("name") ?: "Client"
        val out = ArrayList<SRecord>()

        out += SRecord(
            "client$clientId", SKind.Client, name,
            listOfNotNull(
                d.str("company")?.let { d.str("name") },
                d.str("email"), d.str("phone"),
                d.str("status")?.replaceFirstChar { it.uppercase() }
            ).joinToString(" · "),
            null, who = name,
            open = SOpen.Client(clientId)
        )

        // One quote gathered from its facts: latest status, first known amount.
        class Q(var amount: Double?, var status: String, var date: Instant?)

        // Facts → Notes, except the `Quote …` facts are quotes, de-duplicated by
        // their quote number.
        val quotes = LinkedHashMap<String, Q>()
        for (fact in d.list("facts")) {
            val text = fact.str("text").orEmpty()
            // A fact counts as a quote if its kind says so or its text starts with "Quote ".
            val isQuote = fact.str("kind") == "quote" || text.startsWith("Quote ")
            val amount = SearchIndex.firstAmount(text)
            val time = SearchIndex.ms(fact.dbl("ts"))
            val code = if (isQuote) SearchIndex.quoteCode(text) else null
            // Quote facts with no readable code fall through and become single Quote records keyed
            // by fact id.
            if (code != null) {
                val status = SearchIndex.quoteStatus(text)
                val existing = quotes[code]
                if (existing == null) quotes[code] = Q(amount, status ?: "quoted", time)
                else {
                    // An undated fact counts as Instant.MIN, so it wins only if the stored date is
                    // also null. For example, a 09:00 status after a stored 10:00 one is ignored.
                    if (status != null && (time ?: Instant.MIN) >= (existing.date ?: Instant.MIN)) {
                        existing.status = status; existing.date = time ?: existing.date
                    }
                    // The amount is kept from the earliest fact that had one.
                    if (existing.amount == null) existing.amount = amount
                }
            } else {
                out += SRecord("fact${fact.int_("id")}", if (isQuote) SKind.Quote else SKind.Note,
                    if (isQuote) "Quote for $name" else "Note on $name",
                    text, time, amount, who = name,
                    open = SOpen.Client(clientId))
            }
        }
        // The quotes come out in the order their codes were first seen.
        for ((code, q) in quotes) {
            out += SRecord("quote$code", SKind.Quote, "Quote for $name",
                SearchIndex.quoteWords(q.status, q.date), q.date, q.amount,
                who = name, open = SOpen.Client(clientId), code = code, status = q.status)
        }

        // Money → Invoices, named "<what> for <client>", with the paid/due day and
        // the instalment as the summary.
        for (m in d.list("money")) {
            val paid = SearchIndex.ms(m.dbl("paid_at"))
            val due = SearchIndex.ms(m.dbl("due_ts"))
            val parts = m.str("name").orEmpty()
                .split(" · ").map { it.trim() }.filter { it.isNotEmpty() }
            val desc = parts.firstOrNull { it.startsWith("Q-") }.orEmpty()
            val rawInst = parts.firstOrNull { it.lowercase().startsWith("instalment") }
            val inst = rawInst?.let { instalmentWords(it.split(" ").last()) }
            // A custom title is used only for a single-part name that is not a Q- code, not an
            // instalment, and not the client's name. "Deposit" gives "Deposit for <client>", while
            // "Q-12 · Instalment 2" stays "Invoice for <client>".
            val what = parts.singleOrNull()
                ?.takeIf { desc.isEmpty() && inst == null && !it.equals(name, ignoreCase = true) }
            val status = if (paid != null) "paid" else "due"
            // The paid day takes priority over the due day, and the record's date is picked the
            // same way.
            val state = paid?.let { "Paid ${SearchIndex.day(it)}" }
                ?: due?.let { "Due ${SearchIndex.day(it)}" }
                ?: ""
            // An empty state is dropped, so the summary never starts with a separator.
            val summary = listOfNotNull(state, inst).filter { it.isNotEmpty() }.joinToString(" · ")
            out += SRecord("money${m.int_("id")}", SKind.Invoice, "${what ?: "Invoice"} for $name",
                summary, paid ?: due, m.dbl("amount"), who = name,
                open = SOpen.Client(clientId), code = desc, status = status)
        }
        // Each client's records keep this order: client, facts, quotes, invoices.
        out
    }
}
