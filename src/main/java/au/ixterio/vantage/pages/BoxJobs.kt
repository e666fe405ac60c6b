package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Reads the box's job endpoints into the shapes the job pages show.
 *
 * Missing fields fall back to empty text or null rather than failing the
 * whole page.
 */
object BoxJobs {

    sealed class Got {
        class Ok(val job: BoxJobs.Job) : Got()
        /**
         * missing is true only when the box answered 404.
         */
        class Failed(val message: String, val missing: Boolean = false) : Got()
    }

    class Job(
        val job: String,
        val name: String,
        val kind: String,
        val sources: List<Source>,
        /** Totals keyed by currency. */
        val today: Map<String, Double>?,
        val week: Map<String, Double>?,
        val waiting: Int?,
        val failed: Int?,
        /** Money lines, each with a `status`. */
        val items: List<Item>?,
        val tiles: List<Tile>?,
        val rows: List<Row>?,
    )

    class Source(
        val kind: String,
        val name: String,
        val health: String,
        val count: Int?,
    )

    class Tile(
        val kind: String,
        val name: String,
        val value: String?,
        val label: String?,
        val facts: List<Fact>,
    )

    class Fact(val label: String, val value: String)

    class Row(
        val id: String,
        val title: String,
        val detail: String?,
        val at: String?,
        val badge: String?,
        val tone: String?,
        /** An amount as text from the box. */
        val amount: String?,
        /** The account the line came from. */
        val source: String,
    )

    /**
     * heading tries the order, then who, then note, then id. An order "#1050" named "Jordan" shows
     * "Order #1050 · Jordan".
     */
    class Item(
        val id: String,
        val amount: Double,
        val currency: String,
        val status: String,
        val at: String?,
        val who: String?,
        val note: String?,
        val source: String,
        /** Other sources the same sale also appears in, as they were named. */
        val alsoIn: List<String>,
        /**
         * The typed order, for an item that came from a cafe. When present it is
         * what the row shows, rather than who placed it.
         */
        val order: CafeOrderRef? = null,
    ) {
        /** One line's main text: the order, or the payer when there is none. */
        val heading: String
            get() = order?.let { "Order ${it.id}" + (it.name?.let { n -> " · $n" } ?: "") }
                ?: who ?: note ?: id

        /** The order's basket, or the note when there is none. */
        val about: String?
            get() = order?.items ?: note
    }

    /** Reads one job's reply. */
    fun parse(o: JsonObject): Job = Job(
        job = str(o, "job") ?: "",
        name = str(o, "name") ?: "",
        kind = str(o, "kind") ?: "",
        sources = list(o, "sources").map {
            // A source with no health reads as "ok".
            Source(str(it, "kind") ?: "", str(it, "name") ?: "", str(it, "health") ?: "ok", int_(it, "count"))
        },
        today = totals(o(o, "today")),
        week = totals(o(o, "week")),
        waiting = int_(o, "waiting"),
        failed = int_(o, "failed"),
        items = if (o["items"] is JsonArray) {
            // Items, tiles and rows stay null when the field is absent or not an array, so a page
            // can tell "not sent" from an empty list.
            list(o, "items").map {
                Item(
                    id = str(it, "id") ?: "",
                    amount = dbl(it, "amount") ?: 0.0,
                    currency = str(it, "currency") ?: "",
                    status = str(it, "status") ?: "",
                    at = str(it, "at"),
                    who = str(it, "who"),
                    note = str(it, "note"),
                    source = str(it, "source") ?: "",
                    alsoIn = strings(it, "alsoIn"),
                    order = CafeOrderRef.from(o(it, "order")),
                )
            }
        } else null,
        tiles = if (o["tiles"] is JsonArray) {
            // A missing headline leaves both value and label null.
            list(o, "tiles").map { t ->
                Tile(
                    str(t, "kind") ?: "", str(t, "name") ?: "",
                    str(o(t, "headline"), "value"),
                    str(o(t, "headline"), "label"),
                    list(t, "facts")
                        .map { Fact(str(it, "label") ?: "", str(it, "value") ?: "") },
                )
            }
        } else null,
        rows = if (o["rows"] is JsonArray) {
            list(o, "rows").map {
                Row(
                    id = str(it, "id") ?: "",
                    title = str(it, "title") ?: "",
                    detail = str(it, "detail"),
                    at = str(it, "at"),
                    badge = str(it, "badge"),
                    tone = str(it, "tone"),
                    amount = str(it, "amount"),
                    source = str(it, "source") ?: "",
                )
            }
        } else null,
    )

    /**
     * Reads one job: the canned sample when there is one, the box's reply
     * otherwise, or a Failed the screen can show as words.
     */
    suspend fun load(b: Business, job: String, source: String?): Got {
        // When a sample exists, no request is sent.
        sample(job, source)?.let { return Got.Ok(it) }
        try {
            val query = if (source != null) "&source=$source" else ""
            val result = Route.send(
                "GET", "connectors/jobs/$job?business=${b.id}$query", null, 40,
            )
            // A body that is not valid JSON becomes null rather than throwing.
            val body = result?.second?.let { runCatching { Json.parseToJsonElement(String(it)).obj }.getOrNull() }
            return when {
                // A null result means no box is set up, unlike a box that replied with an error.
                result == null -> Got.Failed("This device is not connected to a box.")
                // A 200 whose body is not a JSON object falls through to Failed.
                result.first == 200 && body != null -> Got.Ok(parse(body))
                else -> Got.Failed(BoxConnectors.words(str(body, "error")), missing = result.first == 404)
            }
        } catch (e: Exception) {
            // Any exception inside the try lands here, including one thrown by parse on a 200
            // reply, so every such error reads as not reaching the box.
            return Got.Failed("This device cannot reach your box. Check Tailscale is on, then try again.")
        }
    }

    /** The connector kinds each job can use. */
    fun tools(job: String): List<String> = when (job) {
        "payments" -> listOf("stripe", "square", "paypal", "afterpay", "gocardless", "revolut")
        "calendar" -> listOf("googlecalendar", "calendly", "squareappointments", "servicem8", "cliniko", "hostaway")
        "marketing" -> listOf("klaviyo", "mailchimp", "clicksend")
        "sales" -> listOf("shopify", "woocommerce", "wix", "squarespace", "lightspeed")
        "ads" -> listOf("meta")
        "accounting" -> listOf("xero", "myob", "quickbooks")
        "staff" -> listOf("deputy")
        else -> emptyList()
    }

    // Accounting rows are sorted by time, oldest first; undated rows go last and
    // ties keep the box's order.
    fun rows(j: Job): List<Row> {
        val rs = j.rows ?: return emptyList()
        // Only accounting rows are reordered; every other job keeps the box's order.
        if (j.job != "accounting") return rs
        return rs.withIndex().sortedWith { a, b ->
            val da = date(a.value.at)
            val db = date(b.value.at)
            when {
                // Same instants keep the box's order by comparing indexes, so two rows at one time
                // never swap.
                da != null && db != null -> if (da == db) a.index - b.index else da.compareTo(db)
                // A dated row sorts before an undated one, so rows whose time is missing or
                // unreadable sink to the end.
                da != null -> -1
                db != null -> 1
                else -> a.index - b.index
            }
        }.map { it.value }
    }

    // The other sources a line appears in, without the one it is listed under.
    fun alsoIn(x: Item): List<String> = x.alsoIn.filter { it != x.source }

    /** Reads an offset time, an instant or a plain date into the local zone. */
    fun date(s: String?): ZonedDateTime? = s?.let {
        // The parsers are tried in order and the first success wins; a plain date counts as local
        // midnight, and text none of them read gives null.
        runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
            ?: runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()) }.getOrNull()
            ?: runCatching { LocalDate.parse(it).atStartOfDay(ZoneId.systemDefault()) }.getOrNull()
    }

    /**
     * Canned payments data, used only when VANTAGE_MAIL_SAMPLE is set. Other
     * jobs have no sample.
     */
    private fun sample(job: String, source: String?): Job? {
        // Only whether the variable is set counts, not its value.
        if (System.getenv("VANTAGE_MAIL_SAMPLE") == null || job != "payments") return null
        // ago(12.0) is now less 720 seconds, as ISO instant text.
        fun ago(m: Double) = Instant.now().minusSeconds((m * 60).toLong()).toString()
        val all = listOf(
            Item("1", 55.00, "AUD", "paid", ago(12.0), "customer@shop.example", "Neck fan", "stripe", listOf("shopify")),
            Item("2", 12.50, "AUD", "paid", ago(40.0), "Walk-in", "Counter sale", "square", emptyList()),
            // The cafe's line, with its typed order.
            Item(
                "6", 27.50, "AUD", "paid", ago(20.0), null, "Order #1050", "square", emptyList(),
                order = CafeOrderRef("#1050", "Jordan", "Double cheeseburger (Make it a meal (fries and a can), Meal drink: Fanta)", "new", "pickup"),
            ),
            Item("3", 120.00, "AUD", "paid", ago(95.0), "r@shop.example", "#1001", "afterpay", emptyList()),
            Item("4", 25.00, "AUD", "refunded", ago(300.0), "p@shop.example", "Refund", "paypal", emptyList()),
            Item("5", 109.00, "AUD", "pending", ago(1500.0), "Sample Clinic", "Monthly care", "gocardless", emptyList()),
        )
        // The source filter runs before the totals, so they cover only that source.
        val items = if (source != null) all.filter { it.source == source } else all
        // Only paid items dated on today's local date count, so items from just before local
        // midnight drop out.
        val today = items.filter { it.status == "paid" && date(it.at)?.toLocalDate() == LocalDate.now() }
            .sumOf { it.amount }
        // The week counts every paid item whatever its age. With no source this is 55 + 12.5 +
        // 27.5 + 120 = 215.0, since the refund and the pending line are left out.
        val week = items.filter { it.status == "paid" }.sumOf { it.amount }
        return Job(
            job = "payments", name = "Payments", kind = "money",
            sources = listOf(
                Source("stripe", "Stripe", "ok", 1),
                Source("square", "Square", "ok", 1),
                Source("afterpay", "Afterpay", "ok", 1),
                Source("paypal", "PayPal", "ok", 1),
                Source("gocardless", "GoCardless", "ok", 1),
            ),
            today = mapOf("AUD" to today),
            week = mapOf("AUD" to week),
            waiting = items.count { it.status == "pending" },
            failed = 0,
            items = items,
            tiles = null, rows = null,
        )
    }

    /** Currency totals, keeping only the values that read as numbers. */
    private fun totals(j: JsonObject?): Map<String, Double>? {
        // No totals object gives null, not an empty map.
        if (j == null) return null
        // Only primitives that read as doubles are kept, so {"AUD": 12.5, "X": {}} gives
        // {AUD=12.5}. An empty object gives an empty map.
        return j.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.doubleOrNull?.let { k to it } }
            .toMap()
    }

}
