/*
 * Connects a kitchen display to the box and draws it. Kitchen reads the café state over BoxClient
 * and turns the JSON into Order, Line, Wait and State objects. It also posts order moves and limit
 * changes, and each call answers with data or with words to show. When VANTAGE_CAFE_SAMPLE is set,
 * Sample holds an in-memory State, and every read, tap and limit change goes to it instead of the
 * network. The composables only render Kitchen's rules: KitchenColumns splits paid orders into
 * New, Making and Ready tickets, the upcoming page lists the pre-orders Kitchen.upcoming holds
 * back, and the load and limit cards edit the limit through a save callback. A ticket's button
 * goes through tap(), which marks the order busy, calls Kitchen.tap and then bumps a round counter
 * held by the caller.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.key
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import au.ixterio.vantage.ui.BCard
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import au.ixterio.vantage.ui.PillButton
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.Eyebrow
import java.time.LocalDate
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.shell.PageStack
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.bSurface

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

    /**
     * One priced line of an order. A null qty counts as one in items() and in the ticket and row
     * text.
     */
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
     * The parsed reply of one read. kitchenLimit and load are var so the sample can change them in
     * place, and orders is handed a mutable list so the sample can add to it while building.
     */
    class State(
        /** The kitchen's limit. null means no limit, including when the box
         *  names none. */
        var kitchenLimit: Int?,
        var load: Int,
        val wait: Wait?,
        val orders: List<Order>,
    )

    /**
     * What read() returns. Got carries the parsed state, NoCafe means the box answered 404 with
     * the no-cafe code, and Failed carries a sentence for the screen.
     */
    sealed class Answer {
        class Got(val s: State) : Answer()
        object NoCafe : Answer()
        /** A response already put into words. */
        class Failed(val why: String) : Answer()
    }

    /**
     * Turns the /cafe/state body into a State. Where a helper gives null, id, status and line
     * names become "", the wait numbers become 0 and its flags false, and optional order fields
     * stay null. Every entry of "orders" and of each order's priced lines is cast to JsonObject,
     * so an entry of another kind throws, and read() reports that as a failed reach.
     */
    private fun parse(o: JsonObject): State {
        val settings = o(o, "settings")
        // The wait block is optional: without a "wait" object, State.wait is null.
        val wait = o(o, "wait")?.let {
            Wait(
                minutes = int_(it, "minutes") ?: 0,
                busy = bool(it, "busy") ?: false,
                open = int_(it, "open") ?: 0,
                learned = bool(it, "learned") ?: false,
                from = int_(it, "from") ?: 0,
            )
        }
        // Each order's caller name comes from a nested caller object, and its lines and total come
        // from nested priced and totals objects.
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
        // kitchenLimit stays null when settings has no number, which State treats as no limit;
        // load falls back to 0.
        return State(int_(settings, "kitchenLimit"), int_(o, "load") ?: 0, wait, orders.toMutableList())
    }

    // MARK: Reading the kitchen's state.

    suspend fun read(): Answer {
        // In sample mode the network is never touched. The in-memory state is returned as is, so
        // taps made on it show on the next read.
        Sample.state?.let { return Answer.Got(it) }
        return try {
            // A null from BoxClient.get gets its own message before any status is looked at.
            val (status, body) = BoxClient.get("/cafe/state", 10)
                ?: return Answer.Failed("This device is not connected to a box.")
            // If parsing throws, obj is null, so a 200 with an unreadable body falls through to
            // the Failed branch.
            val obj = runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)).obj }.getOrNull()
            if (status == 200 && obj != null) {
                Answer.Got(parse(obj))
            } else if (status == 404 && BoxClient.code(body) == "no-cafe") {
                Answer.NoCafe
            } else {
                Answer.Failed(words(BoxClient.code(body)))
            }
        } catch (e: Exception) {
            // Any exception above, from the network call or from parse, ends up as this one
            // message.
            Answer.Failed("Can't reach your box. Check Tailscale is on.")
        }
    }

    // MARK: Moving an order along. A 409 means the order had already moved on.
    // null means the box did it; otherwise the words to show.

    suspend fun tap(id: String, action: String): String? {
        // In sample mode the tap changes the in-memory order and is reported as done, whatever the
        // action.
        if (Sample.state != null) {
            Sample.tap(id, action)
            return null
        }
        // The id goes into one path segment. URLEncoder encodes for forms and turns spaces into
        // "+", so those are rewritten to %20. For example, "#1046" becomes "%231046" and "a b"
        // becomes "a%20b".
        val path = "/cafe/kitchen/${URLEncoder.encode(id, Charsets.UTF_8).replace("+", "%20")}/$action"
        return try {
            // The body is an empty JSON object; the action itself travels in the path.
            val (status, body) = BoxClient.post(path, JsonObject(emptyMap()), 10)
                ?: return "This device is not connected to a box."
            when (status) {
                200 -> null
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
            // The sample stores n as given and reports success. The 1 to 200 range is kept by
            // LimitField, which only passes on a value inside it.
            Sample.state?.kitchenLimit = n
            return null
        }
        return try {
            // The body is {"limit": n}. A 400 reply is read as the range being broken, and a 403
            // as the user's role not allowing it.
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
        // An unreadable timestamp gives null here and so a result of 0.
        val d = CafeHome.date(s) ?: return 0
        // Seconds are divided down to whole minutes, so 125 seconds is 2. A timestamp in the
        // future would give a negative count and is clamped to 0.
        return maxOf(0, (Duration.between(d.toInstant(), now).seconds / 60).toInt())
    }

    /** A quiet "x ago" reading, or "" when the box sent none. */
    fun ago(s: String?, now: Instant): String {
        // The readability check comes first because minutes() also gives 0 for an unreadable
        // timestamp, which would otherwise read as "just now".
        CafeHome.date(s) ?: return ""
        val m = minutes(s, now)
        // Under a minute reads "just now" and under an hour "m min ago". Beyond that it shows
        // hours and leftover minutes, so 135 minutes gives "2 hr 15 min ago".
        return if (m < 1) "just now" else if (m < 60) "$m min ago" else "${m / 60} hr ${m % 60} min ago"
    }

    // MARK: Sample mode — a kitchen mid-service with no box running, used when
    // VANTAGE_CAFE_SAMPLE is set. The orders move when tapped.

    /** The sample's setting: "nolimit", "full" or "oldbox" change the sample
     *  kitchen; anything else gives a limit of 6. */
    private val sampleSetting: String? = System.getenv("VANTAGE_CAFE_SAMPLE")

    /**
     * Holds the sample kitchen. state is null unless the environment variable was set, and read,
     * tap and setLimit each check it before going to the network.
     */
    object Sample {
        // Built once, from the setting read when Kitchen is first loaded; after that it changes
        // only through tap() and setLimit().
        var state: State? = sampleSetting?.let(::build)

        // Turns "min minutes ago" into an ISO-8601 instant string; any fraction of a second in min
        // × 60 is dropped.
        private fun at(min: Double): String =
            Instant.now().minusSeconds((min * 60).toLong()).toString()

        // Builds one sample order whose times are counted in minutes before now. paid is how long
        // ago it was paid and creation is one minute before that; started, finished and the
        // reminder are optional.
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
            // The total is the sum of the line totals, plus 899 for delivery, so one delivery line
            // at 3600 gives 4499.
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

        // Assembles the sample kitchen for a setting. The default has four new orders (two of them
        // pre-orders), two making, two ready and one awaiting payment, which gives a load of 6
        // against a limit of 6. "nolimit" drops the limit, "full" adds two fresh new orders for a
        // load of 8, and "oldbox" leaves out the wait block.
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
            // Both pre-orders are set far more than 45 minutes ahead (2970 and 1200 minutes), so
            // upcoming() keeps them out of the columns and lists them on the upcoming page. The
            // first has 6 + 4 + 3 = 13 items and a total of 23550, so big() flags it on both
            // counts.
            orders.add(big)
            orders.add(
                makeOrder(
                    "#1052", "new", "Ava Stone", "pickup", listOf(
                        Line("Big breakfast", listOf("Eggs poached"), 1, 2200.0),
                        Line("Flat white", listOf("Oat milk"), 1, 600.0),
                    ), 12.0,
                ).apply { preorderFor = buildLater(1200.0) },
            )
            var limit: Int? = 6
            when (setting) {
                "nolimit" -> limit = null
                "full" -> {
                    orders.add(makeOrder("#1049", "new", "Ava Stone", "pickup", listOf(Line("Toastie", listOf("Ham and cheese"), 1, 1200.0)), 0.5))
                    orders.add(makeOrder("#1050", "new", "Ben Ito", "pickup", listOf(Line("Flat white", emptyList(), 2, 1200.0)), 0.2))
                }
            }
            // Load counts every new or making order, pre-orders included, the same count tap()
            // redoes after each move.
            val load = orders.count { listOf("new", "making").contains(it.status) }
            // wait.open mirrors the load. "full" raises the quoted wait to 35 minutes and marks it
            // busy.
            val wait = if (setting == "oldbox") null else Wait(
                minutes = if (setting == "full") 35 else 20,
                busy = setting == "full", open = load, learned = true, from = 20,
            )
            return State(kitchenLimit = limit, load = load, wait = wait, orders = orders)
        }

        // Mirrors the box's moves: start takes new to making, finish takes making to ready, and
        // collect takes ready to collected, stamping startedAt or finishedAt where there is one.
        // An unknown id, an unknown action or an order in the wrong status leaves the orders
        // unchanged, and load is recounted either way.
        fun tap(id: String, action: String) {
            val s = state ?: return
            val o = s.orders.firstOrNull { it.id == id } ?: return
            val n = Instant.now().toString()
            if (action == "start" && o.status == "new") { o.status = "making"; o.startedAt = n }
            if (action == "finish" && o.status == "making") { o.status = "ready"; o.finishedAt = n }
            if (action == "collect" && o.status == "ready") o.status = "collected"
            s.load = s.orders.count { listOf("new", "making").contains(it.status) }
        }

        // The reverse of at(): an ISO instant string min minutes after now.
        private fun buildLater(min: Double): String = Instant.now().plusSeconds((min * 60).toLong()).toString()
    }
}

// Keeps the current time in state and refreshes it every [seconds] seconds.
@Composable
fun rememberTick(seconds: Long): Instant {
    // remember keeps the state across recompositions, so only the effect below changes it.
    val now = remember { mutableStateOf(Instant.now()) }
    // Keyed on seconds, so a new interval cancels the old loop and starts a fresh one. The loop
    // also ends when the caller leaves composition.
    LaunchedEffect(seconds) {
        while (true) { delay(seconds * 1000); now.value = Instant.now() }
    }
    // Reading value here makes the caller recompose each time the tick lands.
    return now.value
}

// Lays out the kitchen order columns: filters and sorts the paid orders by status, then places
// one column for each status in a row.
@Composable
internal fun KitchenColumns(k: Kitchen.State, busy: List<String>, tap: (Kitchen.Order, String) -> Unit) {
    // A 15-second tick, so late flags, ages and the 45-minute hold on pre-orders update between
    // reads.
    val now = rememberTick(15)
    // A new pre-order more than 45 minutes out is left to the upcoming page, and it drops into New
    // once it comes within 45 minutes.
    val paid = k.orders.filter(Kitchen::paid).filterNot { Kitchen.upcoming(it, now) }
    // Each column sorts on the time its stage began, compared as plain strings. A missing time
    // becomes "" and sorts first.
    val new = paid.filter { it.status == "new" }.sortedBy { it.paidAt.orEmpty() }
    val making = paid.filter { it.status == "making" }.sortedBy { it.startedAt.orEmpty() }
    val ready = paid.filter { it.status == "ready" }.sortedBy { it.finishedAt.orEmpty() }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(16f)), verticalAlignment = Alignment.Top) {
        KitchenColumn("New", null, new, "No new orders.", now, busy, tap)
        KitchenColumn("Making", null, making, "Nothing on the go.", now, busy, tap)
        // The "check the code" note appears only when something is ready.
        KitchenColumn("Ready", if (ready.isEmpty()) null else "check the code", ready, "Nothing waiting.", now, busy, tap)
    }
}

// A titled column of kitchen orders with an optional note, an empty-state box and one ticket per order.
@Composable
private fun RowScope.KitchenColumn(
  title: String,
  note: String?,
  orders: List<Kitchen.Order>,
  empty: String,
  now: Instant,
  busy: List<String>,
  tap: (Kitchen.Order, String) -> Unit,
) {
  // weight(1f) gives the three columns equal widths in the row.
  Column(
    Modifier.weight(1f),
    verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    horizontalAlignment = Alignment.Start
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
      T(title, Look.inter(17f, W.Bold, -0.2f), Look.ink)
      // The count dims when the column is empty.
      T("${orders.size}", Look.inter(17f, W.Black, mono = true), if (orders.isEmpty()) Look.ink3 else Look.ink)
      if (note != null) T(note, Look.inter(12.5f), Look.ink3, maxLines = 1)
    }
    if (orders.isEmpty()) {
      val edge = Look.rule2
      T(
        empty,
        Look.inter(13.5f),
        Look.ink3,
        modifier = Modifier
          .fillMaxWidth()
          // Dashed rounded outline around the empty-state text.
          .drawBehind {
            // The outline is drawn before the padding is applied, so it surrounds the text plus
            // its 16 padding. It uses a 16 dp corner and dashes 4 dp on, 4 dp off.
            val r = 16.dp.toPx()
            val rad = CornerRadius(r, r)
            drawRoundRect(
              color = edge,
              cornerRadius = rad,
              style = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
              )
            )
          }
          .padding(sdp(16f))
      )
    }
    // key(o.id) ties each ticket's composition to its order, so a resort reuses each order's
    // ticket rather than the one that held its place. A ticket is dimmed while its id is in busy.
    orders.forEach { o -> key(o.id) { KitchenTicket(o, now, busy.contains(o.id)) { a -> tap(o, a) } } }
  }
}

/**
 * Shows the box's wait report: the quoted minutes, how many orders are open, and a busy or smooth
 * status. "First guess" marks a wait that is not yet learned, and the busy line repeats the quoted
 * minutes.
 */
@Composable
internal fun KitchenWait(wait: Kitchen.Wait) {
    BCard(pad = 22f) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                T("Wait now", Look.inter(12.5f, W.Medium), Look.ink3)
                T("${wait.minutes} min", Look.inter(38f, W.Black, tracking = -1f, mono = true), Look.ink)
                if (!wait.learned) T("First guess", Look.inter(13f), Look.ink3)
            }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                T("In the kitchen", Look.inter(12.5f, W.Medium), Look.ink3)
                T("${wait.open}", Look.inter(38f, W.Black, tracking = -1f, mono = true), Look.ink)
            }
            Spacer(Modifier.weight(1f))
            Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
                    // The dot and the label both switch on busy: the dot is warn when busy and
                    // good otherwise.
                    Box(Modifier.size(sdp(8f)).background(if (wait.busy) Look.warn else Look.good, CircleShape))
                    T(
                        if (wait.busy) "Busy" else "Running smoothly",
                        Look.inter(15f, W.Semibold),
                        if (wait.busy) Look.warn else Look.ink,
                    )
                }
                if (wait.busy) T(
                    "Vee still takes orders, quoting ${wait.minutes} min.",
                    Look.inter(13.5f), Look.ink2,
                    Modifier.widthIn(max = sdp(340f)),
                )
            }
        }
    }
}

/** Numeric input (1 to 200 orders at once) with a save button. */
@Composable
private fun LimitField(start: Int?, save: suspend (Int) -> String?) {
    // Starts from the current limit, or empty when there is none, in which case a grey 6 shows as
    // a placeholder.
    var text by remember { mutableStateOf(start?.toString() ?: "") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Only whole numbers in 1..200 count as a valid limit.
    val value = text.trim().toIntOrNull()?.takeIf { it in 1..200 }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .width(sdp(90f))
                    .height(sdp(36f))
                    .background(Look.paper, RoundedCornerShape(10.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits in the same box under the field and shows only while the
                // text is empty. It is not a value, so Save stays disabled.
                if (text.isEmpty()) {
                    T("6", Look.inter(15f, W.Semibold), Look.ink3)
                }
                // onValueChange keeps only digits, at most three of them, so the text never passes
                // "999" and toIntOrNull cannot overflow. "250" still reads as null and brings up
                // the range hint.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it.filter { c -> c.isDigit() }.take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Look.inter(15f, W.Semibold, tabular = true, color = Look.ink),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        limitFieldGo(value, scope, working, problem, save)
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(Look.accent2),
                )
            }
            T("orders at once", Look.inter(13.5f), Look.ink2)
            // Enabled only for a value in range with no save running.
            PillButton(
                if (working.value) "Saving\u2026" else "Save",
                "checkmark",
                value != null && !working.value,
            ) {
                // The keyboard's Done and the button go through the same guard, so a double submit
                // starts only one save.
                limitFieldGo(value, scope, working, problem, save)
            }
            if (working.value) {
                Spinner()
            }
        }
        // A save's error outranks the range hint. The hint shows only for non-empty text that is
        // out of range, such as "0".
        problem.value?.let {
            T(it, Look.inter(12.5f, W.Medium), Look.bad)
        } ?: run {
            if (text.isNotEmpty() && value == null) {
                T("A whole number from 1 to 200.", Look.inter(12.5f), Look.ink3)
            }
        }
    }
}

/** “10:45 today” / “10:45 tomorrow” / “10:45 Sunday” for a pickup time. */
private fun pickupWords(d: ZonedDateTime, now: Instant): String {
    // "today" is taken in the system zone, while the pickup's date is taken in d's own zone.
    val t = CafeHome.clock(d)
    val today = now.atZone(ZoneId.systemDefault()).toLocalDate()
    val date = d.toLocalDate()
    // A pickup two or more days off gives its English weekday name, such as "10:45 Sunday", with
    // no date.
    return when {
        date == today -> "$t today"
        date == today.plusDays(1) -> "$t tomorrow"
        else -> "$t " + d.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH))
    }
}

// Full-width accent button; shows a spinner in place of the icon while busy and ignores presses then.
@Composable private fun TicketButton(title: String, icon: String, busy: Boolean, onClick: () -> Unit) {
    // press is turned off while busy, so another tap on the same ticket does nothing until the
    // first finishes.
    Row(Modifier.fillMaxWidth().press(enabled = !busy, onClick = onClick).height(sdp(48f)).background(Look.accent, RoundedCornerShape(12.dp)),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically) {
        // The spinner takes the icon's place, so the button keeps its size while busy.
        if (busy) Spinner(tint = Look.onAccent) else SF(icon, size = 14f * s, tint = Look.onAccent)
        T(title, font = Look.inter(16f, W.Bold), color = Look.onAccent)
    }
}

/**
 * A pill in the warn colour with the item count, shown beside orders that big() flags.
 */
@Composable fun BigOrderBadge(items: Int) {
    Row(
        Modifier
            .background(Look.warn.copy(alpha = 0.13f), RoundedCornerShape(50))
            .padding(horizontal = sdp(8f), vertical = sdp(3f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(5f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF("person.3.fill", size = 10.5f * s, tint = Look.warn)
        T("Big order · $items items", font = Look.inter(12f, W.Bold), color = Look.warn, maxLines = 1, softWrap = false)
    }
}

/** Pre-orders that are not due yet, grouped by the day they are for. */
@Composable
fun UpcomingOrdersPage(b: Business) {
    // kitchen keeps the last good read even after a later read fails.
    var kitchen by remember { mutableStateOf<Kitchen.State?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Re-reads the orders every 15 seconds for as long as the page is shown.
    LaunchedEffect(Unit) {
        // The loop lives in a LaunchedEffect keyed on Unit, so it starts once when the page enters
        // composition and is cancelled when it leaves.
        while (true) {
            when (val a = Kitchen.read()) {
                is Kitchen.Answer.Got -> {
                    // A good read clears any earlier problem.
                    kitchen = a.s
                    problem = null
                }
                // A failed read leaves kitchen as it was, so the list stays up under the problem
                // text.
                Kitchen.Answer.NoCafe -> problem = "This box has no kitchen."
                is Kitchen.Answer.Failed -> problem = a.why
            }
            delay(15000L)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(18f))) {
        Eyebrow(b.name)
        T("Upcoming orders", Look.inter(30f, W.Black, -0.9f), Look.ink)
        T("Each moves to New 45 min before pickup.", Look.inter(13.5f), Look.ink3)
        problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        val k = kitchen
        if (k == null) {
            // The spinner shows only before the first read lands; once a problem is known, the
            // problem replaces it.
            if (problem == null) Spinner()
        } else {
            // now is taken when this composes, not from a tick.
            val now = Instant.now()
            // Sorted on the raw preorderFor strings before grouping, so each day's orders keep
            // that order.
            val later = k.orders.filter { Kitchen.upcoming(it, now) }.sortedBy { it.preorderFor ?: "" }
            if (later.isEmpty()) T("Nothing ordered for later.", Look.inter(14f), Look.ink3)
            // Orders without a readable pickup time sort to the end.
            val days = later.groupBy { CafeHome.date(it.preorderFor)?.toLocalDate() ?: LocalDate.MAX }.toSortedMap()
            // toSortedMap puts the days in date order, with LocalDate.MAX last. The summary counts
            // orders, items with their quantities, and the sum of the totals as money, for example
            // "2 orders · 15 items · " followed by the amount.
            days.forEach { (day, list) ->
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    T(dayTitle(day), Look.inter(17f, W.Bold, -0.2f), Look.ink)
                    T(
                        "${list.size} order${if (list.size == 1) "" else "s"} \u00b7 ${list.sumOf(Kitchen::items)} items \u00b7 " +
                            Kitchen.money(list.sumOf { it.total ?: 0.0 }),
                        Look.inter(13f),
                        Look.ink3,
                    )
                }
                // Rows inside one card are split by hairlines, with none before the first.
                BCard(16f) {
                    list.forEachIndexed { i, o ->
                        if (i > 0) BHairline()
                        UpcomingRow(o)
                    }
                }
            }
        }
    }
}

/** The heading for one day of pre-orders. */
private fun dayTitle(d: LocalDate): String {
    // today comes from the system clock and zone. A date equal to today reads "Later today",
    // tomorrow gets "Tomorrow, " before its weekday, day and month, and any other day shows those
    // alone.
    val today = LocalDate.now()
    val f = d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
    return when (d) {
        today -> "Later today"
        today.plusDays(1) -> "Tomorrow, $f"
        else -> f
    }
}

// One row for an upcoming preorder: due time and start time, order details and lines, total.
@Composable
private fun UpcomingRow(o: Kitchen.Order) {
    // An unreadable pickup time falls back to now, which only changes what this row shows.
    val t = CafeHome.date(o.preorderFor) ?: ZonedDateTime.now()
    val time = CafeHome.clock(t)
    Row(
            Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(18f)),
            verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.width(sdp(92f)), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            T(time, Look.inter(16f, w = W.Black, caps = true), Look.ink)
            // Start time is shown 15 minutes before the preorder time.
            T("start " + CafeHome.clock(t.minusMinutes(15)), Look.inter(12f), Look.ink3)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                T(o.id, Look.inter(14f, w = W.Bold, caps = true), Look.ink)
                T(Kitchen.firstName(o), Look.inter(14f, w = W.Semibold), Look.ink)
                if (Kitchen.big(o)) BigOrderBadge(Kitchen.items(o))
            }
            o.lines.forEach { l ->
                val q = l.qty ?: 1
                // Options are joined with ", " after a " · ", or left off when there are none,
                // giving lines like "1 × Flat white · Oat milk".
                val opts = if (l.options.isEmpty()) "" else " · " + l.options.joinToString(", ")
                T("$q × ${l.name}$opts", Look.inter(13.5f), Look.ink2)
            }
        }
        T(Kitchen.money(o.total), Look.inter(14f, w = W.Semibold, caps = true), Look.ink)
    }
}

// Header actions of the kitchen page: the Upcoming pill (flagged when a big order is among the
// upcoming ones) and a label telling how long ago the kitchen state was read.
@Composable internal fun RowScope.PageHeaderActions(
    kitchen: MutableState<Kitchen.State?>, b: Business,
    stamp: MutableState<Int>, readAt: MutableState<Instant?>, tick5: Instant,
  ) {
    // Until the first read only the freshness label can show.
    val k = kitchen.value
    if (k != null) {
      // keyed on the stamp so the pill is rebuilt whenever the stamp changes
      key(stamp.value) {
        // Read against Instant.now() rather than tick5, so the count reflects the moment of each
        // rebuild.
        val later = k.orders.filter { Kitchen.upcoming(it, Instant.now()) }
        val big = later.any { Kitchen.big(it) }
        // The opener is remembered per business, so PillButton gets the same lambda across
        // rebuilds; it pushes the upcoming page through PageStack.
        val open = remember(b) { { PageStack.push("Kitchen") { UpcomingOrdersPage(b) } } }
        // The count joins the label when there are upcoming orders, and big passes whether any of
        // them is big.
        PillButton(if (later.isEmpty()) "Upcoming" else "Upcoming · ${later.size}", "calendar", big, onClick = open)
      }
    }
    val at = readAt.value
    if (at != null) {
      // The age of the last read measured against tick5, never negative: 8 s reads "Up to date",
      // 42 s "Updated 42 s ago" and 75 s "Updated 1 min ago".
      val sec = java.time.Duration.between(at, tick5).seconds.coerceAtLeast(0)
      T(when { sec < 10 -> "Up to date"; sec < 60 -> "Updated ${sec} s ago"; else -> "Updated ${sec / 60} min ago" },
        Look.inter(12.5f), Look.ink3, maxLines = 1, softWrap = false)
    }
  }

/** Card body showing the kitchen's current order load against its limit, with an editor for the limit. */
@Composable
private fun KitchenLoadContent(
  full: Boolean,
  close: Boolean,
  load: Int,
  limit: Int,
  tone: Color,
  changing: MutableState<Boolean>,
  save: suspend (Int) -> String?,
) {
  Column(verticalArrangement = Arrangement.spacedBy(sdp(12f)), horizontalAlignment = Alignment.Start) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      T("Kitchen load", Look.inter(12.5f, W.Medium), Look.ink3)
      Spacer(Modifier.weight(1f))
      // The same label toggles the editor open and shut, and "Keep $limit" closes it without
      // saving. The lambda is remembered without keys and captures changing, the MutableState
      // KitchenLoad keeps for the card.
      T(
        if (changing.value) "Keep $limit" else "Change limit",
        Look.inter(12.5f, W.Semibold),
        Look.ink2,
        Modifier.press(onClick = remember { { changing.value = !changing.value } }),
      )
    }

    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      T(load.toString(), Look.inter(38f, W.Black, -1f, true), Look.ink)
      T("of $limit", Look.inter(20f, W.Bold), Look.ink3, Modifier.padding(bottom = sdp(5f)))
    }

    // Share of the limit already used, capped at a full bar
    val fraction = (load.toFloat() / max(1, limit)).coerceAtMost(1f)
    // With a limit of 6, a load of 3 fills half the bar; max(1, limit) keeps a limit of 0 from
    // dividing by zero.
    Box(
      Modifier.fillMaxWidth().height(sdp(12f)).background(Look.rule, RoundedCornerShape(6.dp)),
      contentAlignment = Alignment.TopStart,
    ) {
      Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(tone, RoundedCornerShape(6.dp)))
    }
    T(
      when {
        // Checked in order, so the "Room for" lines appear only below limit − 1. With a limit of
        // 6, load 0 reads "Room for 6 orders." and load 2 reads "Room for 4 more".
        full -> "Full: Vee is pausing phone orders"
        close -> "One more order and the kitchen is full"
        load == 0 -> "Room for $limit orders."
        else -> "Room for ${limit - load} more"
      },
      Look.inter(13f, if (full || close) W.Semibold else W.Regular),
      if (full || close) tone else Look.ink3,
    )

    if (changing.value) {
      Box(Modifier.padding(top = sdp(4f))) {
        // Once save returns no error, the editor closes; if save returns an error or throws, it
        // stays open. Keying remember on save rebuilds this wrapper when a new save arrives.
        LimitField(limit, remember<suspend (Int) -> String?>(save) { { value -> save(value).also { if (it == null) changing.value = false } } })
      }
    }
  }
}

/**
 * Shown before any limit is set: the field starts empty with its placeholder, and saving goes
 * straight to save with no editor to close.
 */
@Composable
internal fun KitchenLimitCard(save: suspend (Int) -> String?) {
    BCard(radius = 22f) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
            T("Set the kitchen's limit before taking orders", style = Look.inter(19f, W.Bold, -0.3f), color = Look.ink)
            T(
                "Most orders on at once. When full, Vee pauses phone orders.",
                style = Look.inter(13.5f), color = Look.ink2, modifier = Modifier.widthIn(max = sdp(620f)),
            )
            Box(Modifier.padding(top = sdp(4f))) { LimitField(null, save) }
        }
    }
}

@Composable
private fun KitchenTicket(o: Kitchen.Order, now: Instant, busy: Boolean, tap: (String) -> Unit) {
    // A pre-order whose pickup is more than 45 min away is "early": it shows
    // when to start it (15 min before pickup) and is never flagged late.
    val pickup = CafeHome.date(o.preorderFor)
    // waiting means more than 2700 s (45 minutes) until pickup, whatever the status.
    val waiting = pickup != null && Duration.between(now, pickup.toInstant()).seconds > 2700L

    // Ready tickets count from when the food was finished; all others count from payment.
    val age = when {
        o.status == "ready" -> "Ready ${Kitchen.ago(o.finishedAt, now)}"
        else -> "Paid ${Kitchen.ago(o.paidAt, now)}"
    }
    // An order is late when it has been new for 10 or more minutes since payment, or making for 15
    // or more since starting. For example, a new order paid 12 minutes ago turns its age warn and
    // semibold, but a pre-order still waiting is never late.
    val late = !waiting && (o.status == "new" && Kitchen.minutes(o.paidAt, now) >= 10 ||
        o.status == "making" && Kitchen.minutes(o.startedAt, now) >= 15)

    // Drawn at 0.6 alpha while a tap on this order is in flight.
    Column(
        Modifier.fillMaxWidth().alpha(if (busy) 0.6f else 1f).bSurface(16f).padding(sdp(16f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(o.id, Look.inter(17f, W.Black, mono = true), color = Look.ink)
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            T(age, Look.inter(12.5f, if (late) W.Semibold else W.Regular),
                 color = if (late) Look.warn else Look.ink3, maxLines = 1)
        }

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T(Kitchen.firstName(o), Look.inter(14f, W.Semibold), color = Look.ink, maxLines = 1)
            // Any mode other than "delivery", null included, shows as Pickup.
            DotWord(
                word = if (o.mode == "delivery") "Delivery" else "Pickup",
                color = if (o.mode == "delivery") Look.accent2 else Look.ink3,
            )
            if (Kitchen.big(o)) BigOrderBadge(Kitchen.items(o))
        }

        if (pickup != null) {
            // A far-off pre-order's chip uses accent2; within 45 minutes of pickup it turns warn.
            val tone = if (waiting) Look.accent2 else Look.warn
            Row(
                Modifier.background(tone.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .padding(sdp(10f), sdp(5f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
            ) {
                SF("calendar.badge.clock", 12f * s, tone)
                T("Pre-order · ready " + pickupWords(pickup, now),
                    Look.inter(13f, W.Semibold), color = tone)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            o.lines.forEach { line ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T("${line.qty ?: 1} × ${line.name}",
                        Look.inter(15f, W.Semibold), color = Look.ink)
                    if (line.options.isNotEmpty()) {
                        T(line.options.joinToString(" · "), Look.inter(13f), color = Look.ink3)
                    }
                }
            }
        }
        BHairline()
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Total", Look.inter(12.5f, W.Medium), color = Look.ink3)
            Spacer(Modifier.weight(1f))
            T(Kitchen.money(o.total), Look.inter(14f, W.Semibold, mono = true), color = Look.ink)
        }

        when {
            // Ready tickets show the pickup code when there is one and how long the food has
            // waited: under a minute reads "just ready", 10 or more minutes turns warn and 20 or
            // more turns bad.
            o.status == "ready" -> {
                val wait = Kitchen.minutes(o.finishedAt, now)
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    o.pickupCode?.let { code ->
                        T("Code", Look.inter(12.5f, W.Medium), color = Look.ink3)
                        T(code, Look.inter(30f, W.Black, tracking = 2f, mono = true), color = Look.ink)
                    }
                    Spacer(Modifier.weight(1f))
                    T(
                        if (wait < 1) "just ready" else "waiting $wait min",
                        Look.inter(13.5f, W.Semibold),
                        color = when {
                            wait >= 20 -> Look.bad
                            wait >= 10 -> Look.warn
                            else -> Look.ink3
                        },
                    )
                }
                // Only the presence of remindedAt matters; its time is not shown.
                if (o.remindedAt != null) {
                    T("Reminder texted: still not picked up",
                        Look.inter(12.5f), color = Look.warn)
                }
                // Each action string here is the last path segment Kitchen.tap posts to and the
                // name Sample.tap matches.
                TicketButton("Picked up", "hand.raised.fill", busy) { tap("collect") }
            }
            o.status == "new" && waiting && pickup != null -> {
                T("Start at " + CafeHome.clock(pickup.minusMinutes(15L)),
                    Look.inter(14f, W.Semibold), color = Look.accent2)
                TicketButton("Start", "flame.fill", busy) { tap("start") }
            }
            // The only caller passes just new, making and ready orders, so whatever reaches the
            // else branch below is making and gets Finish.
            o.status == "new" -> TicketButton("Start", "flame.fill", busy) { tap("start") }
            else -> TicketButton("Finish", "checkmark", busy) { tap("finish") }
        }
    }
}

// Saves the value unless a save is already running; the result is the problem to show, if any.
private fun limitFieldGo(
    value: Int?,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    save: suspend (Int) -> String?,
) {
    // No save runs without a valid value, and none runs while another is in progress.
    val n = value ?: return
    if (working.value) return
    // working is set before the launch, so a second call in the same frame is already turned away.
    working.value = true
    problem.value = null
    scope.launch {
        // save's result becomes the shown problem, and a null clears it.
        problem.value = save(n)
        working.value = false
    }
}

// One tap per order at a time; the returned note is shown and later cleared.
internal fun tap(
    busy: SnapshotStateList<String>,
    scope: CoroutineScope,
    tapNote: MutableState<String?>,
    round: MutableState<Int>,
    o: Kitchen.Order,
    action: String,
) {
    // busy guards each order on its own: a second tap on the same order while its request runs is
    // dropped, but other orders can still be tapped.
    if (o.id in busy) return
    busy += o.id
    scope.launch {
        val note = Kitchen.tap(o.id, action)
        // The id leaves busy before the note is set, whatever the result.
        busy -= o.id
        tapNote.value = note
        // round goes up after every finished tap, success or not, so whoever holds it sees each
        // one.
        round.value++
        if (note != null) {
            // Clear the note after a while unless a newer one replaced it.
            delay(8000)
            // Compared by value: the note is cleared only if the same text is still showing 8
            // seconds later.
            if (tapNote.value == note) tapNote.value = null
        }
    }
}

// Card showing how many orders the kitchen holds against its limit; the tone turns from good to
// warn one order before the limit, and to bad once it is reached.
@Composable
internal fun KitchenLoad(load: Int, limit: Int, save: suspend (Int) -> String?) {
    // The editor starts closed each time the card enters composition.
    val changing = remember { mutableStateOf(false) }
    // With a limit of 6, a load of 4 is good, 5 is close and warn, and 6 or more is full and bad.
    val full = load >= limit
    val close = !full && load >= limit - 1
    val tone = if (full) Look.bad else if (close) Look.warn else Look.good
    BCard(22f) {
        KitchenLoadContent(full, close, load, limit, tone, changing, save)
    }
}
