package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings

import java.net.URLEncoder
import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The kitchen screen's link to the box: reads the café's state, moves orders
 * along and sets the kitchen's limit.
 */
object Kitchen {
    // MARK: The orders the box reports.

    class Order(
        val id: String,
        var status: String,
        val mode: String?,
        val callerName: String?,
        val lines: List<Line>,
        val total: Double?,
        val paidAt: String?,
        val createdAt: String?,
        var startedAt: String?,
        var finishedAt: String?,
        /** Present only on a pre-order, the time it is for. A pre-order still
         *  NEW is held to "Upcoming" while it is far enough off. */
        var preorderFor: String? = null,
        /** The order's pickup code, if it has one. */
        val pickupCode: String? = null,
        /** When the caller was reminded about the order, if they were. */
        val remindedAt: String? = null,
    )

    class Line(
        val name: String,
        val options: List<String>,
        val qty: Int?,
        val total: Double?,
    )

    /** The wait time the box reports for the venue. */
    class Wait(
        val minutes: Int,
        val busy: Boolean,
        val open: Int,
        val learned: Boolean,
        val from: Int,
    )

    /**
     * kitchenLimit and load can change so that the sample can update them in place.
     */
    class State(
        /** The kitchen's limit. null means no limit, including when the box
         *  names none. */
        var kitchenLimit: Int?,
        var load: Int,
        val wait: Wait?,
        val orders: List<Order>,
    )

    sealed class Answer {
        class Got(val s: State) : Answer()
        object NoCafe : Answer()
        /** A response already put into words. */
        class Failed(val why: String) : Answer()
    }

    private fun parse(o: JsonObject): State {
        val settings = o(o, "settings")
        // Wait is null when the box sends no "wait" object, as the "oldbox" sample does. Missing
        // fields inside it read as 0 or false.
        val wait = o(o, "wait")?.let {
            Wait(
                minutes = int_(it, "minutes") ?: 0,
                busy = bool(it, "busy") ?: false,
                open = int_(it, "open") ?: 0,
                learned = bool(it, "learned") ?: false,
                from = int_(it, "from") ?: 0,
            )
        }
        val orders = list(o, "orders").map { oe ->
            val x = oe as JsonObject
            Order(
                id = str(x, "id") ?: "",
                status = str(x, "status") ?: "",
                mode = str(x, "mode"),
                callerName = str(o(x, "caller"), "name"),
                lines = list(o(x, "priced"), "lines").map { le ->
                    val l = le as JsonObject
                    Line(
                        name = str(l, "name") ?: "",
                        options = strings(l, "options"),
                        qty = int_(l, "qty"),
                        total = dbl(l, "total"),
                    )
                },
                total = dbl(o(x, "totals"), "total"),
                paidAt = str(x, "paidAt"),
                createdAt = str(x, "createdAt"),
                startedAt = str(x, "startedAt"),
                finishedAt = str(x, "finishedAt"),
                preorderFor = str(x, "preorderFor"),
                pickupCode = str(x, "pickupCode"),
                remindedAt = str(x, "remindedAt"),
            )
        }
        // A missing kitchenLimit stays null, meaning no limit, and a missing load counts as 0.
        return State(int_(settings, "kitchenLimit"), int_(o, "load") ?: 0, wait, orders.toMutableList())
    }

    // MARK: Reading the kitchen's state.

    suspend fun read(): Answer {
        Sample.state?.let { return Answer.Got(it) }
        return try {
            val (status, body) = BoxClient.get("/cafe/state", 10)
                ?: return Answer.Failed("This device is not connected to a box.")
            // A body that is not a JSON object gives null here rather than throwing. Even a 200
            // then falls through to Failed.
            val obj = runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)).obj }.getOrNull()
            if (status == 200 && obj != null) {
                Answer.Got(parse(obj))
            } else if (status == 404 && BoxClient.code(body) == "no-cafe") {
                Answer.NoCafe
            } else {
                Answer.Failed(words(BoxClient.code(body)))
            }
        } catch (e: Exception) {
            Answer.Failed("Can't reach your box. Check Tailscale is on.")
        }
    }

    // MARK: Moving an order along. A 409 means the order had already moved on.
    // null means the box did it; otherwise the words to show.

    suspend fun tap(id: String, action: String): String? {
        if (Sample.state != null) {
            Sample.tap(id, action)
            return null
        }
        // URLEncoder encodes for forms, so a space becomes "+", which a path would not read as a
        // space. Swapping it for "%20" keeps the id intact, and "#" is escaped too, so "#1046"
        // becomes "%231046" rather than starting a fragment.
        val path = "/cafe/kitchen/${URLEncoder.encode(id, Charsets.UTF_8).replace("+", "%20")}/$action"
        return try {
            // The action is carried in the path, so the body is an empty JSON object.
            val (status, body) = BoxClient.post(path, JsonObject(emptyMap()), 10)
                ?: return "This device is not connected to a box."
            when (status) {
                200 -> null
                // A 409 means the order had already moved on, so the words name the order instead
                // of a generic failure.
                409 -> "Order $id had already moved on."
                else -> words(BoxClient.code(body))
            }
        } catch (e: Exception) {
            "Can't reach your box. Check Tailscale, then tap again."
        }
    }

    // MARK: Setting the kitchen's limit. null means the box set it.

    suspend fun setLimit(n: Int): String? {
        if (Sample.state != null) {
            // In sample mode the limit is stored exactly as given and the call always succeeds.
            Sample.state?.kitchenLimit = n
            return null
        }
        return try {
            val (status, body) = BoxClient.post("/cafe/limit", buildJsonObject { put("limit", n) }, 10)
                ?: return "This device is not connected to a box."
            when (status) {
                200 -> null
                400 -> "The limit is a whole number from 1 to 200."
                403 -> "Only the owner or a manager can set the kitchen's limit."
                else -> words(BoxClient.code(body))
            }
        } catch (e: Exception) {
            "Can't reach your box. Check Tailscale, then try again."
        }
    }

    /** Words for an error code from the box. */
    fun words(code: String?): String = when (code) {
        "licence-lapsed" -> BoxSignIn.Failure.LicenceLapsed.message
        "cafe-unreachable" -> "The caf\u00e9 is not answering. Trying again."
        else -> "Your box did not answer. Trying again."
    }

    // MARK: The screen's rules, kept out of the view so the screen renders
    // decisions instead of re-deriving them.

    /** Paid and still on the line: the orders whose food is owed. */
    fun paid(o: Order): Boolean = listOf("new", "making", "ready").contains(o.status)

    /** A pre-order still NEW and due more than 45 minutes from now. */
    fun upcoming(o: Order, now: Instant): Boolean =
        o.status == "new" && CafeHome.date(o.preorderFor)?.let { Duration.between(now, it.toInstant()).seconds > 2700 } == true

    /** Items on the order, counting a quantity. */
    fun items(o: Order): Int = o.lines.sumOf { it.qty ?: 1 }

    /** A big order: six or more items, or a total of 10000 or more. */
    fun big(o: Order): Boolean = items(o) >= 6 || (o.total ?: 0.0) >= 10000.0

    /** Who the order is for — first names only here. */
    fun firstName(o: Order): String = (o.callerName ?: "").split(" ").firstOrNull()?.takeIf { it.isNotEmpty() } ?: "A caller"

    /** An amount in cents, shown as money. */
    fun money(cents: Double?): String = BoxStore.money((cents ?: 0.0) / 100)

    /** Whole minutes since a box timestamp, or 0 if it does not read. */
    fun minutes(s: String?, now: Instant): Int {
        val d = CafeHome.date(s) ?: return 0
        // Timestamps later than now clamp to 0 instead of going negative. Seconds round down, so
        // 125 seconds gives 2.
        return maxOf(0, (Duration.between(d.toInstant(), now).seconds / 60).toInt())
    }

    /** A quiet "x ago" reading, or "" when the box sent none. */
    fun ago(s: String?, now: Instant): String {
        // This checks the date first, because minutes() also gives 0 for an unreadable timestamp.
        // Without it, a bad or missing value would show "just now" instead of "".
        CafeHome.date(s) ?: return ""
        val m = minutes(s, now)
        // Example: 135 minutes reads "2 hr 15 min ago", and 59 minutes reads "59 min ago".
        return if (m < 1) "just now" else if (m < 60) "$m min ago" else "${m / 60} hr ${m % 60} min ago"
    }

    // MARK: Sample mode — a kitchen mid-service with no box running, used when
    // VANTAGE_CAFE_SAMPLE is set. The orders move when tapped.

    /** The sample's setting: "nolimit", "full" or "oldbox" change the sample
     *  kitchen; anything else gives a limit of 6. */
    private val sampleSetting: String? = System.getenv("VANTAGE_CAFE_SAMPLE")

    object Sample {
        // The sample state is set only when the variable is present. read, tap and setLimit check
        // it first and never touch the network while it is set.
        var state: State? = sampleSetting?.let(::build)

        // The argument is minutes ago and may be a fraction: 0.5 gives a time 30 seconds back.
        private fun at(min: Double): String =
            Instant.now().minusSeconds((min * 60).toLong()).toString()

        private fun makeOrder(
            id: String,
            status: String,
            name: String,
            mode: String,
            lines: List<Line>,
            paid: Double,
            started: Double? = null,
            finished: Double? = null,
            code: String? = null,
            reminded: Boolean = false,
        ): Order {
            // Totals are in cents. A delivery adds 899, so #1047 comes to 3600 + 899 = 4499.
            var t = lines.sumOf { it.total ?: 0.0 }
            if (mode == "delivery") t += 899
            return Order(
                id = id,
                status = status,
                mode = mode,
                callerName = name,
                lines = lines,
                total = t,
                paidAt = at(paid),
                createdAt = at(paid + 1),
                startedAt = started?.let(::at),
                finishedAt = finished?.let(::at),
                preorderFor = null,
                pickupCode = code,
                remindedAt = if (reminded) at(3.0) else null,
            )
        }

        private fun build(setting: String): State {
            val orders = mutableListOf(
                makeOrder(
                    "#1046", "new", "Priya Nair", "pickup", listOf(
                        Line("Cheeseburger", listOf("No pickles", "Make it a meal", "Meal drink: Fanta"), 1, 2350.0),
                        Line("Sweet potato fries", emptyList(), 1, 850.0),
                    ), 2.0,
                ),
                makeOrder("#1047", "new", "Tom Baker", "delivery", listOf(Line("Fried chicken burger", listOf("Extra hot"), 2, 3600.0)), 1.0),
                makeOrder(
                    "#1044", "making", "Sam Lee", "pickup", listOf(
                        Line("Cheeseburger", listOf("No sauce"), 1, 1600.0),
                        Line("Flat white", listOf("Oat milk"), 1, 600.0),
                    ), 9.0, 6.0,
                ),
                makeOrder("#1045", "making", "Lena Fischer", "delivery", listOf(Line("Ember bowl", listOf("Add halloumi", "No onion"), 1, 2200.0)), 5.0, 3.0),
                makeOrder(
                    "#1043", "ready", "Mia Wong", "pickup", listOf(Line("Bacon and egg roll", listOf("Barbecue sauce"), 2, 2400.0)), 18.0,
                    15.0, 4.0, "417",
                ),
                makeOrder(
                    "#1042", "ready", "Omar Haddad", "pickup", listOf(Line("Long black", emptyList(), 1, 500.0)), 25.0,
                    24.0, 13.0, "238", reminded = true,
                ),
                makeOrder("#1048", "awaiting_payment", "Jo Park", "pickup", listOf(Line("Cheeseburger", emptyList(), 1, 1600.0)), 0.0),
            )
            // Two pre-orders, one of them big.
            val big = makeOrder(
                "#1051", "new", "Ben Ito", "pickup", listOf(
                    Line("Cheeseburger", listOf("Make it a meal", "Meal drink: Coke"), 6, 13800.0),
                    Line("Fried chicken burger", listOf("Extra hot"), 4, 7200.0),
                    Line("Sweet potato fries", emptyList(), 3, 2550.0),
                ), 30.0,
            ).apply { preorderFor = buildLater(2970.0) }
            orders.add(big)
            orders.add(
                makeOrder(
                    "#1052", "new", "Ava Stone", "pickup", listOf(
                        Line("Big breakfast", listOf("Eggs poached"), 1, 2200.0),
                        Line("Flat white", listOf("Oat milk"), 1, 600.0),
                    ), 12.0,
                ).apply { preorderFor = buildLater(1200.0) },
            )
            // The sample's limit defaults to 6. "nolimit" clears it, which the screen reads as no
            // limit.
            var limit: Int? = 6
            when (setting) {
                "nolimit" -> limit = null
                "full" -> {
                    // With "full", two more NEW orders are added, so the load goes from 6 to 8,
                    // past the limit of 6. Without it, four NEW and two MAKING orders give a load
                    // of exactly 6.
                    orders.add(makeOrder("#1049", "new", "Ava Stone", "pickup", listOf(Line("Toastie", listOf("Ham and cheese"), 1, 1200.0)), 0.5))
                    orders.add(makeOrder("#1050", "new", "Ben Ito", "pickup", listOf(Line("Flat white", emptyList(), 2, 1200.0)), 0.2))
                }
            }
            // Load counts only NEW and MAKING orders, pre-orders included. READY and
            // awaiting-payment orders do not count.
            val load = orders.count { listOf("new", "making").contains(it.status) }
            // open mirrors the sample's load, and "full" also marks the kitchen busy with a
            // 35-minute wait.
            val wait = if (setting == "oldbox") null else Wait(
                minutes = if (setting == "full") 35 else 20,
                busy = setting == "full", open = load, learned = true, from = 20,
            )
            return State(kitchenLimit = limit, load = load, wait = wait, orders = orders)
        }

        fun tap(id: String, action: String) {
            val s = state ?: return
            // An unknown id does nothing.
            val o = s.orders.firstOrNull { it.id == id } ?: return
            val n = Instant.now().toString()
            // Each action moves an order only from the status before it, NEW to MAKING to READY to
            // collected. Any other pairing leaves the order unchanged, and the caller still gets
            // null.
            if (action == "start" && o.status == "new") { o.status = "making"; o.startedAt = n }
            if (action == "finish" && o.status == "making") { o.status = "ready"; o.finishedAt = n }
            if (action == "collect" && o.status == "ready") o.status = "collected"
            // The load is worked out again after every tap with the same rule as build(), so it
            // keeps matching the orders' statuses.
            s.load = s.orders.count { listOf("new", "making").contains(it.status) }
        }

        // The argument is minutes ahead. 2970.0 puts the time 178200 seconds from now, and 1200.0
        // puts it 72000 seconds ahead. Both are past the 2700 seconds that upcoming() requires.
        private fun buildLater(min: Double): String = Instant.now().plusSeconds((min * 60).toLong()).toString()
    }
}
