package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

// The Cafe home: what Vee is doing and what the kitchen needs.
//
// One endpoint does the work:
//
//   GET /cafe/summary
//
// It returns at the top level
//
//   currency String?
//   today    { orders Int, takings Double, lastPaidAt String? }   takings in cents
//   week     { orders Int, takings Double, lastPaidAt String? }
//   kitchen  { new Int, making Int, ready Int }
//   timing   { waitMinutes Double?, cookMinutes Double?, from Int }
//   wait     { minutes Int, busy Boolean, open Int, learned Boolean, from Int }
//   pickup   { minutes Double?, from Int, late Int }?
//   popular  { days Int, top [ { id String, name String, count Int } ],
//              least [ { id String, name String, count Int } ] }
//   recent   [ { id String, name String?, total Double, status String,
//                mode String?, paidAt String, finishedAt String?, items String } ]
object CafeHome {

    /**
     * Takings are in cents, and lastPaidAt stays null when the summary omits it.
     */
    class Day(val orders: Int, val takings: Double, val lastPaidAt: String? = null)

    class KitchenNow(val new: Int, val making: Int, val ready: Int)

    class Timing(val waitMinutes: Double?, val cookMinutes: Double?, val from: Int)

    class Wait(
        val minutes: Int, val busy: Boolean,
        val open: Int, val learned: Boolean, val from: Int
    )

    class Pickup(val minutes: Double?, val from: Int, val late: Int)

    class Item(val id: String, val name: String, val count: Int)

    class Popular(val days: Int, val top: List<Item>, val least: List<Item>)

    class Row(
        val id: String, val name: String?, val total: Double,
        val status: String, val mode: String?, val paidAt: String,
        val finishedAt: String?, val items: String
    )

    class Summary(
        val currency: String?, val today: Day, val week: Day, val kitchen: KitchenNow,
        val timing: Timing, val wait: Wait, val pickup: Pickup?, val popular: Popular,
        val recent: List<Row>
    )

    sealed class Answer {
        class Got(val s: Summary) : Answer()
        class Failed(val why: String) : Answer()
    }

    // Sample data, behind VANTAGE_CAFE_SAMPLE. Off unless that variable is set.
    val sampleOn: Boolean
        get() = System.getenv("VANTAGE_CAFE_SAMPLE") != null

    private fun day(o: JsonObject) = Day(
        int_(o, "orders") ?: 0,
        dbl(o, "takings") ?: 0.0,
        str(o, "lastPaidAt")
    )

    private fun items(l: List<JsonObject>) = l.map {
        Item(str(it, "id") ?: "", str(it, "name") ?: "", int_(it, "count") ?: 0)
    }

    /**
     * Any of kitchen, timing, wait, popular, today or week being absent makes a !! throw, and the
     * catch turns that into null, so the summary is all or nothing. Missing fields inside them
     * fall back to 0, false or "" instead.
     */
    fun parse(o: JsonObject): Summary? = try {
        val k = o(o, "kitchen")!!
        val t = o(o, "timing")!!
        val w = o(o, "wait")!!
        val p = o(o, "popular")!!
        Summary(
            currency = str(o, "currency"),
            today = day(o(o, "today")!!),
            week = day(o(o, "week")!!),
            kitchen = KitchenNow(int_(k, "new") ?: 0, int_(k, "making") ?: 0, int_(k, "ready") ?: 0),
            timing = Timing(
                dbl(t, "waitMinutes"), dbl(t, "cookMinutes"), int_(t, "from") ?: 0
            ),
            wait = Wait(
                int_(w, "minutes") ?: 0, bool(w, "busy") ?: false, int_(w, "open") ?: 0,
                bool(w, "learned") ?: false, int_(w, "from") ?: 0
            ),
            pickup = o(o, "pickup")?.let {
                // Built only when the summary has a pickup object; otherwise pickup stays null.
                Pickup(dbl(it, "minutes"), int_(it, "from") ?: 0, int_(it, "late") ?: 0)
            },
            popular = Popular(
                int_(p, "days") ?: 30, items(list(p, "top")), items(list(p, "least"))
            ),
            recent = list(o, "recent").map {
                Row(
                    str(it, "id") ?: "", str(it, "name"),
                    dbl(it, "total") ?: 0.0, str(it, "status") ?: "",
                    str(it, "mode"), str(it, "paidAt") ?: "",
                    str(it, "finishedAt"), str(it, "items") ?: ""
                )
            }
        )
    } catch (e: Throwable) {
        null
    }

    /**
     * When the sample is on, the box is never called.
     */
    suspend fun read(): Answer {
        sample()?.let { return Answer.Got(it) }
        return try {
            // A null response means no box is paired, which is told apart from a box that cannot
            // be reached.
            val resp = BoxClient.get("/cafe/summary", 10)
                ?: return Answer.Failed("This device is not connected to a box.")
            // A body that is not UTF-8 JSON with an object at the top gives null here rather than
            // throwing.
            val o = runCatching { Json.parseToJsonElement(resp.second.toString(Charsets.UTF_8)).obj }
                .getOrNull()
            // Only a 200 whose body parses counts. Any other status, or a 200 with a summary
            // missing required parts, is explained from the error code in the body.
            val s = if (resp.first == 200 && o != null) parse(o) else null
            if (s != null) Answer.Got(s)
            else Answer.Failed(Kitchen.words(BoxClient.code(resp.second)))
        } catch (e: Exception) {
            // Any exception from the request or parsing is reported as the box being unreachable.
            Answer.Failed(
                "This device cannot reach your box. Check Tailscale is on, then try again."
            )
        }
    }

    // Money. Amounts in the summary are in cents, so 4750 is 47.50.
    fun money(cents: Double): String = BoxStore.money(cents / 100, "AUD")

    fun date(s: String?) = BoxStore.date(s)

    /**
     * The pattern gives "3:05 PM", which is lowercased to "3:05 pm".
     */
    fun clock(d: ZonedDateTime): String =
        d.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase(Locale.ROOT)

    fun time(s: String?): String? = date(s)?.let { clock(it) }

    // The kitchen word and colour for one order status; any other status is
    // shown with its first letter capitalised.
    fun word(status: String): Pair<String, Color> = when (status) {
        "new" -> "Waiting to start" to Look.warn
        "making" -> "Cooking" to Look.ink2
        "ready" -> "Ready" to Look.good
        else -> status.replaceFirstChar { it.uppercase() } to Look.ink3
    }

    /**
     * With 1 the singular is used, and every other count, 0 included, takes the plural: "0
     * orders", "1 order".
     */
    fun tally(n: Int, one: String, many: String): String =
        "$n " + if (n == 1) one else many

    // The headline Vee reads back. Open orders are those new or being made.
    fun sentence(s: Summary, calls: Int?): String {
        // Ready orders are left out, so 2 new, 1 making and 1 ready counts as 3 open.
        val open = s.kitchen.new + s.kitchen.making
        return when {
            s.wait.busy ->
                "Busy: ${tally(open, "order", "orders")} in the kitchen. " +
                    "Vee is quoting about ${s.wait.minutes} minutes."
            // A null call count means it is unknown, and it reads the same as zero calls.
            s.today.orders == 0 -> if (calls != null) {
                if (calls > 0) "No orders yet today, ${tally(calls, "call", "calls")} answered."
                else "No orders yet today."
            } else "No orders yet today."
            else -> {
                val kitchen = if (open == 0) "The kitchen is clear."
                    else "$open in the kitchen, a ${s.wait.minutes} minute wait."
                "${tally(s.today.orders, "order", "orders")} today, ${money(s.today.takings)} taken. $kitchen"
            }
        }
    }

    // A fixed demo day so a presentation shows what the screen looks like without
    // touching real counts.
    fun sample(): Summary? {
        if (!sampleOn) return null
        // Takings are in cents, so 31,850 reads as 318.50.
        val today = Day(14, 31_850.0, lastPaidAt = ago(3.0))
        val week = Day(86, 194_300.0)
        val kitchen = KitchenNow(2, 1, 1)
        val timing = Timing(14.0, 8.0, 20)
        val wait = Wait(20, false, 3, true, 20)
        // Pickup is optional in the summary, and the sample leaves it out.
        val pickup = null
        val popular = Popular(
            30,
            listOf(
                Item("cheeseburger", "Cheeseburger", 64),
                Item("fries", "Fries", 51),
                Item("flat_white", "Flat white", 38),
                Item("crispy_chicken_burger", "Crispy chicken burger", 29),
                Item("onion_rings", "Onion rings", 17)
            ),
            listOf(
                Item("chai_latte", "Chai latte", 0),
                Item("hash_brown", "Hash brown", 1),
                Item("garlic_aioli", "Garlic aioli", 2)
            )
        )
        val recent = listOf(
            Row("#1062", "Sam", 2500.0, "new", "pickup", ago(3.0), null,
                "Cheeseburger meal, Chipotle mayo"),
            Row("#1061", "Priya", 1850.0, "new", "pickup", ago(6.0), null,
                "Crispy chicken burger"),
            Row("#1060", "Tom", 3100.0, "making", "pickup", ago(11.0), null,
                "Double cheeseburger, Fries, Flat white"),
            Row("#1059", "Lena", 1100.0, "ready", "pickup", ago(19.0), ago(4.0),
                "2x Flat white")
        )
        return Summary("AUD", today, week, kitchen, timing, wait, pickup, popular, recent)
    }

    /**
     * This is an ISO-8601 instant m minutes before now, truncated to whole seconds, so 3.0 gives
     * 180 seconds ago.
     */
    private fun ago(m: Double): String = Instant.now().minusSeconds((m * 60).toLong()).toString()
}
