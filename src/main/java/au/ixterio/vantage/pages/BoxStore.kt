/*
 * Reads a shop's products, orders and customers from the box through BoxClient, parses each JSON
 * reply into plain classes, and wraps the outcome in an Answer that every page switches on. It
 * also holds the wording helpers the pages share, for money, dates, counts, an order's state and
 * the one-line home summary. StoreLoader and BoxHomePage keep their Answers in remembered state
 * and a round counter; bumping the round restarts the LaunchedEffect that reads again. The page
 * then shows a placeholder, the connect card, a no-store notice, a failure with retry, or the
 * content, depending on the Answer. connect posts an address and key to the box, and it and read
 * both turn box error codes into sentences through words.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import java.text.NumberFormat
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import java.time.Instant
import java.time.temporal.ChronoUnit
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.CountUp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.ui.SF
import org.jetbrains.skia.Image as SkiaImage
import java.time.ZoneId
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.widthIn
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.model.PanelSection
import androidx.compose.foundation.layout.heightIn
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.ui.BQuiet
import kotlinx.coroutines.coroutineScope
import au.ixterio.vantage.ui.BHairline

/**
 * Your store, seen through the box.
 *
 * The phone asks the box. The box asks the store.
 */
object BoxStore {

    /**
     * Fixed en-AU locale for currency formatting, so grouping and symbol placement follow that
     * locale whatever the system locale is.
     */
    private val AU = Locale.forLanguageTag("en-AU")

    /**
     * count is the reply's own "count" field, or 0 when it is missing; it is not derived from the
     * list length.
     */
    class Products(val count: Int, val products: List<Product>)

    /**
     * id and title become empty strings when the reply lacks them; every other field stays null
     * when absent.
     */
    class Product(
        val id: String,
        val title: String,
        val status: String?,
        val image: String?,
        val variants: Int?,
        val price: Double?,
        val stock: Int?,
    )

    class Orders(val count: Int, val orders: List<Order>)

    /**
     * status, paid and shipped are kept as raw strings and compared against fixed values in sold,
     * waiting and progress; at is parsed only when shown, through date.
     */
    class Order(
        val id: String,
        val number: Int?,
        val at: String?,
        val status: String?,
        val paid: String?,
        val shipped: String?,
        val currency: String?,
        val customer: String?,      // their name
        val email: String?,
        val total: Double?,
        val items: Int?,
    )

    class Customers(val count: Int, val customers: List<Customer>)

    /**
     * account is read with bool, so it stays null when the field is missing.
     */
    class Customer(
        val id: String,
        val name: String?,
        val email: String?,
        val since: String?,
        val account: Boolean?,
    )

    /** What came of asking the box for a store page. */
    sealed class Answer<out T> {
        // Produced only for HTTP 200 with a body that parsed into a JSON object.
        class Got<T>(val value: T) : Answer<T>()
        // Produced for HTTP 409; the pages show the connect card for it.
        object NotConnected : Answer<Nothing>()
        // Produced only for HTTP 404 whose body carries error "not-found"; any other 404 becomes
        // Failed.
        object NoStoreHere : Answer<Nothing>()
        // why is already worded for a person, either by read's own messages or by words.
        class Failed(val why: String) : Answer<Nothing>()
    }

    /**
     * Each array element is cast to JsonObject; a non-object element throws ClassCastException,
     * which read catches and turns into Failed.
     */
    private fun products(o: JsonObject) = Products(
        count = int_(o, "count") ?: 0,
        products = list(o, "products").map {
            val p = it as JsonObject
            Product(
                str(p, "id").orEmpty(), str(p, "title").orEmpty(), str(p, "status"),
                str(p, "image"), int_(p, "variants"), dbl(p, "price"), int_(p, "stock"),
            )
        },
    )

    /**
     * Same shape as products: missing count is 0, missing id is empty, every other field may be
     * null.
     */
    private fun orders(o: JsonObject) = Orders(
        count = int_(o, "count") ?: 0,
        orders = list(o, "orders").map {
            val p = it as JsonObject
            Order(
                str(p, "id").orEmpty(), int_(p, "number"), str(p, "at"), str(p, "status"),
                str(p, "paid"), str(p, "shipped"), str(p, "currency"), str(p, "customer"),
                str(p, "email"), dbl(p, "total"), int_(p, "items"),
            )
        },
    )

    /**
     * The customer list is parsed the same way as products and orders.
     */
    private fun customers(o: JsonObject) = Customers(
        count = int_(o, "count") ?: 0,
        customers = list(o, "customers").map {
            val p = it as JsonObject
            Customer(
                str(p, "id").orEmpty(), str(p, "name"), str(p, "email"),
                str(p, "since"), bool(p, "account"),
            )
        },
    )

    /**
     * Turn what the box gave us into something a screen can show, whatever happened.
     */
    private suspend fun <T> read(path: String, parse: (JsonObject) -> T): Answer<T> = try {
        // got pairs the status code with the body bytes; null means the box client returned no
        // answer, which is reported as no box connected.
        val got = BoxClient.get(path, 25L)
        // Parse failures and non-object bodies give a null body instead of throwing, so error
        // replies without JSON still reach the status checks below.
        val body = got?.second?.let { b ->
            runCatching { getObj(Json.parseToJsonElement(b.toString(Charsets.UTF_8))) }.getOrNull()
        }
        when {
            // Branches run in order, so 200 with an unreadable body falls through to else, and
            // words(null) yields "Your store did not answer. Try again."
            got == null -> Answer.Failed("This device is not connected to a box.")
            got.first == 200 && body != null -> Answer.Got(parse(body))
            got.first == 409 -> Answer.NotConnected
            // A 404 with any other error code, or with no body, drops to else and is worded from
            // that code.
            got.first == 404 && str(body, "error") == "not-found" -> Answer.NoStoreHere
            else -> Answer.Failed(words(str(body, "error")))
        }
    } catch (e: Exception) {
        // Catches exceptions from the request, from JSON parsing and from the parse callback
        // alike, all with the same message.
        Answer.Failed("This device cannot reach your box. Check Tailscale is on, then try again.")
    }

    /**
     * Each public read pairs a box path with its parser; all three share read's status handling.
     */
    suspend fun products(): Answer<Products> = read("/store/products", ::products)
    suspend fun orders(): Answer<Orders> = read("/store/orders", ::orders)
    suspend fun customers(): Answer<Customers> = read("/store/customers", ::customers)

    /**
     * Connect the box to this shop. Null on success, words on a failure.
     */
    suspend fun connect(address: String, key: String): String? {
        // Network exceptions return the reach message early; a null result and non-200 statuses
        // are handled after the call.
        val got = try {
            BoxClient.post("/store/connect", buildJsonObject {
                put("address", address); put("key", key)
            }, 30L)
        } catch (e: Exception) {
            return "This device cannot reach your box. Check Tailscale is on, then try again."
        }
        if (got == null) return "This device is not connected to a box."
        // Any 200 counts as success; the body is not read.
        if (got.first == 200) return null
        // A missing body makes !! throw inside runCatching, so code becomes null and words gives
        // the generic message.
        val code = runCatching { str(getObj(Json.parseToJsonElement(got.second!!.toString(Charsets.UTF_8))), "error") }.getOrNull()
        return words(code)
    }

    /**
     * Maps the box's error codes to sentences; null and unknown codes share the last fallback, and
     * both read and connect use it.
     */
    fun words(code: String?) = when (code) {
        "store-key-refused" -> "Your store did not accept that key. Check you copied all of it, starting with sk_."
        "no-key" -> "Paste your store's admin key."
        "licence-lapsed" -> BoxSignIn.Failure.LicenceLapsed.message
        "not-a-medusa-store" -> "That address is not your store's admin. Use the address you open your store admin at."
        "store-unreachable" -> "Your box could not reach that address. Check it, and that your store is up."
        "bad-address" -> "That does not look like a web address."
        else -> "Your store did not answer. Try again."
    }

    /** Read the same way the jobs screen reads its dates. */
    fun date(s: String?): ZonedDateTime? = BoxJobs.date(s)

    /** Money in the currency Medusa named, as a person reads it; AUD when none is named. */
    fun money(v: Double, code: String? = null): String {
        // Starts from the en-AU currency format, then swaps in the requested currency.
        val nf = NumberFormat.getCurrencyInstance(AU)
        // Currency.getInstance throws for an unknown code, and runCatching swallows that, leaving
        // the formatter's default currency in place.
        runCatching {
            // Empty or null codes use AUD; the code is upper-cased with Locale.ROOT, so "usd" and
            // "USD" behave the same.
            nf.currency = Currency.getInstance(code?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT) ?: "AUD")
        }
        return nf.format(v)
    }

    /** "2 Jul", or "2 Jul 2023" if it was not this year. Empty if there is no date to read. */
    fun `when`(s: String?): String {
        // Nothing readable gives an empty string, not an exception.
        val d = date(s) ?: return ""
        // Compares the date's year, in its own zone, with today's year in the system zone; a 2023
        // date read in 2024 becomes "2 Jul 2023".
        val pattern = if (d.year == LocalDate.now().year) "d MMM" else "d MMM yyyy"
        return d.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
    }

    /** Neither canceled nor refunded. */
    fun sold(o: Order) = o.status != "canceled" && o.paid != "refunded"

    /** Sold but not yet sent. */
    fun waiting(o: Order) =
        o.status != "canceled" && o.paid != "refunded" &&
            o.shipped !in listOf("delivered", "shipped", "fulfilled")

    /**
     * How many orders each customer has placed, read from the orders themselves and
     * keyed by lower-cased email, or by name where there is no email.
     * Canceled orders are not counted.
     */
    fun orderCounts(orders: List<Order>): Map<String, Int> =
        orders.filter { it.status != "canceled" }
            .groupBy { (it.email ?: it.customer).orEmpty().lowercase(Locale.ROOT) }
            .mapValues { it.value.size }

    /** How many orders a customer placed: looked up by email first, then by name. */
    fun orderCount(c: Customer, counts: Map<String, Int>): Int {
        c.email?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { counts[it]?.let { n -> return n } }
        // Falls back to the name, which matches orders that had no email and were keyed by the
        // customer's name.
        c.name?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { counts[it]?.let { n -> return n } }
        // No match under either key counts as no orders.
        return 0
    }
}

private const val LOW_AT = 5

/**
 * Indexed by count, so index 0 reads "no" and index 10 reads "ten".
 */
private val sentenceWords = listOf(
    "no", "one", "two", "three", "four", "five",
    "six", "seven", "eight", "nine", "ten",
)

/** Orders by their placed time; orders without a readable time sort first. */
internal val oldestFirst = compareBy<BoxStore.Order> { BoxStore.date(it.at)?.toInstant() ?: Instant.MIN }
/**
 * Reversing oldestFirst moves orders with no readable time to the end.
 */
internal val newestFirst = oldestFirst.reversed()

/**
 * Spells small counts as words for use inside sentences; capital upper-cases only the first
 * character, so "three orders" becomes "Three orders".
 */
private fun sCount(n: Int, one: String, many: String, capital: Boolean = false): String {
    // Counts outside 0..10, negatives included, fall back to digits grouped by the default locale,
    // for example 1500 gives "1,500".
    val word = sentenceWords.getOrElse(n) { "%,d".format(n) }
    // Only exactly 1 takes the singular, so 0 reads "no orders".
    val spoken = "$word ${if (n == 1) one else many}"
    return if (capital) spoken.replaceFirstChar { it.uppercase() } else spoken
}

/**
 * Uses digits for labels, unlike sCount: 0 gives "no orders", 1 gives "1 order" and 2500 gives
 * "2,500 orders".
 */
internal fun tally(n: Int, one: String, many: String): String = when (n) {
    0 -> "no $many"
    1 -> "1 $one"
    else -> "%,d %s".format(n, many)
}

/** 'Today', 'Yesterday', or BoxStore's own wording for anything older. */
internal fun day(s: String?): String {
    // The day is taken in the date's own zone and compared with today in the system zone.
    val d = BoxStore.date(s) ?: return ""
    val date = d.toLocalDate()
    return when {
        date == LocalDate.now() -> "Today"
        // Anything before yesterday, and any future date, gets the "2 Jul" style wording from
        // BoxStore.
        date == LocalDate.now().minusDays(1) -> "Yesterday"
        else -> BoxStore.`when`(s)
    }
}

/** Whole calendar days since d. */
private fun daysAgo(d: ZonedDateTime) = ChronoUnit.DAYS.between(d.toLocalDate(), LocalDate.now()).toInt()

/** Honest wording for how long something has waited — and a date once "days" stops helping. */
internal fun waited(d: ZonedDateTime): String {
    // Counts calendar days, so an order from 23:50 yesterday already counts as 1.
    val n = daysAgo(d)
    return when {
        // Zero or negative counts, including future dates, read as placed today.
        n <= 0 -> "all placed today"
        // For example 1 gives "oldest 1 day" and 13 gives "oldest 13 days"; from 14 on, a date is
        // shown.
        n < 14 -> "oldest " + (if (n == 1) "1 day" else "$n days")
        else -> {
            // The year is added only when the date falls outside the current year.
            val pattern = if (d.year == LocalDate.now().year) "d MMM" else "d MMM yyyy"
            "oldest since " + d.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
        }
    }
}

/** True when d is more than three days ago; a missing date counts as now. */
internal fun late(d: ZonedDateTime?) = (d ?: ZonedDateTime.now()).isBefore(ZonedDateTime.now().minusDays(3))

/** Short label and colour for where an order stands. */
internal fun progress(o: BoxStore.Order): Pair<String, androidx.compose.ui.graphics.Color> = when {
    // Checks run in order, so cancellation beats refund and refund beats any shipping state; a
    // delivered but refunded order shows "Refunded".
    o.status == "canceled" -> "Cancelled" to Look.ink3
    o.paid == "refunded" -> "Refunded" to Look.ink3
    o.shipped == "delivered" -> "Delivered" to Look.good
    // Both "shipped" and "fulfilled" count as sent.
    o.shipped in listOf("shipped", "fulfilled") -> "Sent" to Look.good
    // Any of the three partial states shows "Part sent".
    o.shipped in listOf("partially_fulfilled", "partially_shipped", "partially_delivered") -> "Part sent" to Look.warn
    else -> "To send" to Look.warn
}

/** One line summing up the store: waiting orders, then stock, then today's sales. */
internal fun homeSentence(
    waiting: List<BoxStore.Order>,
    low: List<BoxStore.Product>,
    today: List<BoxStore.Order>,
    onSale: Int,
    currency: String?,
): String {
    // Waiting orders come first.
    val orderPart = when {
        // No waiting orders leaves the order part empty, so the stock part or the quieter
        // sentences lead.
        waiting.isEmpty() -> null
        // Exactly one order gets its own wording rather than sCount's "One order are".
        waiting.size == 1 -> "One order is waiting to go out"
        else -> sCount(waiting.size, "order", "orders", true) + " are waiting to go out"
    }
    // low is used as given; this function does not decide what counts as low.
    val stockPart = when {
        // A null stock counts as 0, so a single product with unknown stock reads as sold out.
        low.size == 1 -> low[0].let { p ->
            if ((p.stock ?: 0) <= 0) "${p.title} is sold out"
            else "${p.title} has only ${p.stock} left"
        }
        low.size > 1 -> {
            // Null stock also counts as out here; "are sold out" needs every listed product to be
            // out, so three low with one out reads "three products are running low".
            val out = low.count { (it.stock ?: 0) <= 0 }
            sCount(low.size, "product", "products") + " " +
                if (out == low.size) "are sold out" else "are running low"
        }
        else -> null
    }

    // Waiting orders and stock outrank today's sales, and sales outrank the on-sale count.
    return when {
        // Example: "Two orders are waiting to go out, and Tea is sold out."
        orderPart != null && stockPart != null -> "$orderPart, and $stockPart."
        // The oldest-date clause is added only when there is no stock part.
        orderPart != null -> {
            // Name the oldest order's date once it is more than three days old.
            val oldest = waiting.mapNotNull { BoxStore.date(it.at) }.minOrNull()
            // late means more than three days ago; orders without a readable time are skipped
            // before the minimum is taken.
            if (oldest != null && late(oldest)) {
                // Uses the full month name, unlike the short month in `when` and waited, for
                // example "the oldest since 2 July."
                val pattern = if (oldest.year == LocalDate.now().year) "d MMMM" else "d MMMM yyyy"
                "$orderPart, the oldest since ${oldest.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))}."
            } else "$orderPart."
        }
        // Reached only when nothing is waiting but some stock is low.
        stockPart != null -> "Every order has gone out, but $stockPart."
        // Sales add each order's total, with a missing total counted as 0, and are formatted in
        // the given currency, or AUD when that is null.
        today.isNotEmpty() -> {
            val n = sCount(today.size, "order", "orders", true)
            val sales = BoxStore.money(today.sumOf { it.total ?: 0.0 }, currency)
            "Nothing needs you. $n today, $sales so far."
        }
        // With no orders today and nothing on sale, the sentence says the store is empty rather
        // than quiet.
        onSale == 0 -> "Your store has nothing on sale yet."
        else -> "Nothing needs you. ${sCount(onSale, "product", "products", true)} on sale."
    }
}

/**
 * Lays the figures out as an equal-width grid inside a card, choosing the column count from the
 * available width.
 */
@Composable
internal fun Figures(figures: List<Fig>) {
    BCard(22f) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // start with up to 4 columns and drop to 2, then 1, while a column would be narrower than 168·s
            // (24·s of gap between columns).
            var cols = minOf(4, figures.size).coerceAtLeast(1)
            // Goes from 4 straight to 2, so 3 columns are tried only when there are exactly 3
            // figures. Example with s at 1 and 700 wide: four columns give (700−72)/4 = 157, under
            // 168, so it drops to two columns at (700−24)/2 = 338.
            while (cols > 1 && (maxWidth.value - 24f * s * (cols - 1)) / cols < 168f * s) cols = if (cols == 4) 2 else cols - 1
            Column(verticalArrangement = Arrangement.spacedBy(sdp(24f))) {
                // chunked fills rows left to right; only the last row can be short.
                figures.chunked(cols).forEach { chunk ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(24f)), verticalAlignment = Alignment.Top) {
                        chunk.forEach { f ->
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                                // The label is held to one line; the context line below may wrap
                                // to two.
                                T(f.label, Look.inter(12.5f, W.Medium), Look.ink3, maxLines = 1)
                                CountUp(f.value, Look.inter(38f, W.Black, tracking = (-0.025f) * 38f), Look.ink)
                                // A tone colours the context line and makes it medium weight;
                                // without one it is regular weight in the muted colour.
                                f.context?.let { ctx -> T(ctx, Look.inter(12.5f, if (f.tone == null) W.Regular else W.Medium), f.tone ?: Look.ink3, maxLines = 2) }
                            }
                        }
                        // Empty weighted spacers keep the last row's cells the same width as the
                        // full rows above.
                        repeat(cols - chunk.size) { Spacer(Modifier.weight(1f)) } // hold the grid steady on the last row
                    }
                }
            }
        }
    }
}

/* ─────── shared components ─────── */

class Inst(val code: String, val name: String, val chips: List<String>, val tint: Color)

class Course(val code: String, val name: String, val inst: String, val terms: String, val tint: Color, val imageUrl: String?)

class Program(val code: String, val name: String, val inst: String, val duration: String)

class Activity(val code: String, val title: String, val needs: String, val kind: String, val tint: Color)

/* ─────── shared atoms ─────── */

@Composable
fun Rule() { Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule)) }

@Composable
fun Head(text: String, modifier: Modifier = Modifier) { T(text, Look.inter(12.5f, W.Medium), Look.ink3, modifier.padding(bottom = sdp(4f)), 1) }

/** Rounded square thumbnail: shows the image at [url] once it has loaded,
 *  otherwise a photo symbol. */
@Composable
fun Thumb(url: String?, side: Float = 36f) {
    // Fetch the image bytes and decode them; any failure leaves the
    // placeholder symbol
    val img = remember(url) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // Keyed on url, so a new url cancels the running fetch and starts another; remember(url) also
    // clears the old bitmap first, so the previous image is not shown under the new url.
    LaunchedEffect(url) {
        // A null url, a failed request or undecodable bytes all leave the photo symbol.
        img.value = if (url == null) null else
            try { SkiaImage.makeFromEncoded(Http.send("GET", url, timeout = 20L).second).toComposeImageBitmap() } catch (e: Throwable) { null }
    }
    Box(Modifier.size(sdp(side)).clip(RoundedCornerShape(8.dp)).background(Look.rule), contentAlignment = Alignment.Center) {
        val bmp = img.value
        // Crop fills the rounded square and cuts off whatever overflows it.
        if (bmp != null) androidx.compose.foundation.Image(bitmap = bmp, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else SF("photo", side * 0.32f * s, Look.ink3)
    }
}

/**
 * Shows how long ago the last read finished; while a read runs it says so instead.
 */
@Composable
private fun ReadAt(at: Long?, reading: Boolean) {
    // Re-tick every half-minute so "just now" ages into "N min ago" on its own.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // The loop runs only while this label is on screen, since leaving the composition cancels the
    // effect.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.value = System.currentTimeMillis() } }
    // Checks run in order, so a running read hides the time. Minutes use integer division, so 5
    // min 40 s reads "Read 5 min ago", and an hour or more shows the clock time in lower case,
    // such as "Read at 3:05 pm".
    val when_ = when {
        reading -> "Reading now"
        at == null -> ""
        (now.value - at) < 60_000L -> "Read just now"
        (now.value - at) < 60 * 60_000L -> "Read ${(now.value - at) / 60_000} min ago"
        else -> Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase()
            .let { "Read at $it" }
    }
    T(when_, Look.inter(12.5f), Look.ink3, maxLines = 1)
}

// Shows why the load failed; the retry button does nothing while a read is already under way.
@Composable
private fun Failed(why: String, reading: Boolean, retry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(14f))) {
        PageSentence(why)
        // The label changes while reading, and a click then is ignored, so repeated presses do not
        // start extra reads.
        PillButton(if (reading) "Asking again…" else "Try again", icon = "arrow.clockwise", onClick = { if (!reading) retry() })
    }
}

@Composable
private fun NotConnected(connected: () -> Unit) {
    // The callback passed in is the caller's round bump, so a successful connect reads the store
    // again.
    ConnectStoreCard(connected = connected)
}

@Composable
private fun NoStoreHere() {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
        // Shown for NoStoreHere, the 404 reply whose error is "not-found".
        PageSentence("Your box does not read a store yet.")
        T(
            "Your box answers this device, but it is not running the part that reads a store. Acme sets that up on the box; then your products, orders and customers show here.",
            Look.inter(14f), Look.ink2, Modifier.widthIn(max = sdp(760f)),
        )
    }
}

// One numbered step, rendered inline: a small rounded badge with the step number on the left,
// the step text on the right. Step text is [parts] - word/bold pairs joined into one flowing sentence.
@Composable
internal fun StoreStep(n: Int, parts: List<Pair<String, Boolean>>) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(sdp(11f))   // spacing between the badge and the text
    ) {
        // The numbered badge.
        Box(
            modifier = Modifier.size(sdp(24f)).background(Look.rule, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) { T(n.toString(), Look.inter(12f, W.Semibold), Look.ink2) }
        BasicText(
            text = buildAnnotatedString {
                // Pieces are appended exactly as given with no spaces added, so each part must
                // carry its own spacing.
                for ((w, bold) in parts) withStyle(SpanStyle(fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)) { append(w) }
            },
            modifier = Modifier.padding(top = sdp(3f)), // nudged down to align with the badge
            style = Look.inter(14f).copy(color = Look.ink)   // readable body text
        )
    }
}

@Composable
internal fun StoreField(label: String, icon: String, hint: String, text: String,
                       set: (String) -> Unit, secret: Boolean, submit: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Row(
            Modifier.fillMaxWidth().height(sdp(40f))
                .background(Look.paper, RoundedCornerShape(10.dp))
                .then(Modifier.background(Color.Transparent))
                .padding(horizontal = sdp(13f)),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SF(icon, 12f * s, Look.ink3)
            Box(Modifier.weight(1f)) {
                // Placeholder shown under the field while it is empty
                if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1)
                BasicTextField(
                    value = text, onValueChange = set, singleLine = true,
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                    textStyle = Look.inter(14f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    // Enter (on key release) submits the field
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent {
                        // Only the key-up of Enter is consumed and submits; every other event,
                        // Enter's key-down included, reaches the field.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) { submit(); true } else false
                    }
                )
            }
        }
    }
}

/**
 * Loads a store answer and lays out the page for whichever kind of answer came back.
 * Each retry or refresh bumps the round, which starts a fresh read.
 */
@Composable
internal fun <T> StoreLoader(
    b: Business,
    title: String,
    figures: List<String>,
    card: Pair<String, String>,
    load: suspend () -> BoxStore.Answer<T>,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (T, Int) -> Unit,
) {
    // answer starts as null, which shows the Reading placeholder until the first load returns.
    var answer by remember { mutableStateOf<BoxStore.Answer<T>?>(null) }
    var round by remember { mutableStateOf(0) }
    var readAt by remember { mutableStateOf<Long?>(null) }
    var reading by remember { mutableStateOf(false) }

    // Keyed on round, so each increment cancels any read still running and starts a fresh one.
    LaunchedEffect(round) {
        reading = true
        // answer keeps its previous value until load returns, so a refresh leaves the old content
        // showing while reading is true.
        answer = load()
        readAt = System.currentTimeMillis()
        reading = false
    }

    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            PageHeader(b.name, title) {
                actions()
                // Refresh is offered only on Got; the other answers bring their own retry.
                if (answer is BoxStore.Answer.Got) {
                    ReadAt(readAt, reading)
                    MiniPill("Refresh", "arrow.clockwise") { round++ }
                }
            }
            // The figure labels and the card pair are used only by the Reading placeholder shown
            // while answer is null.
            when (val a = answer) {
                null -> Reading(figures, card)
                BoxStore.Answer.NotConnected -> NotConnected { round++ }
                BoxStore.Answer.NoStoreHere -> NoStoreHere()
                is BoxStore.Answer.Failed -> Failed(a.why, reading) { round++ }
                is BoxStore.Answer.Got -> content(a.value, round)
            }
        }
    }
}

/**
 * Customers page: three placeholder labels and a card caption with the Customers rail icon,
 * loading through BoxStore.customers.
 */
@Composable
fun BoxCustomersPage(b: Business, views: @Composable RowScope.() -> Unit = {}) = StoreLoader(
    b, "Customers", listOf("Customers", "New", "Came back"),
    "Newest first" to PanelSection.Customers.railIcon,
    { BoxStore.customers() }, views,
) { c, round ->
    ComposableSingletons_BoxStoreKt.`getLambda$806260800$vantage_desktop`()(c, round)
}

// Box Products.
@Composable fun BoxProductsPage(b: Business, views: @Composable RowScope.() -> Unit = {}) = StoreLoader(
    b, "Products",
    listOf("On sale", "Running low", "Prices"),
    "Every product" to PanelSection.Products.railIcon,
    load = { BoxStore.products() }, actions = views,
    content = ComposableSingletons_BoxStoreKt.`getLambda$447553306$vantage_desktop`(),
)

// Box Orders.
@Composable fun BoxOrdersPage(b: Business, views: @Composable RowScope.() -> Unit = {}) = StoreLoader(
    b, "Orders",
    listOf("Last 30 days", "To send", "All time"),
    "Waiting to be sent first" to PanelSection.Orders.railIcon,
    load = { BoxStore.orders() }, actions = views,
    content = ComposableSingletons_BoxStoreKt.`getLambda$1695480988$vantage_desktop`(),
)

/** The store's address and admin key; [connected] runs once the box has connected to the store. */
@Composable
fun ConnectStoreCard(connected: () -> Unit) {
    // All form state lives here and is handed to connectStoreCardForm together with this
    // composable's coroutine scope.
    val address = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Both fields must contain non-blank text before the form counts as ready.
    val ready = address.value.isNotBlank() && key.value.isNotBlank()
    BCard(26f) {
        Box(Modifier.widthIn(max = sdp(560f)).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            connectStoreCardForm(ready, scope, working, problem, connected, address, key)
        }
    }
}

// Up to two initials from the name's words, otherwise the first letter of the e-mail ("?" if none).
internal fun initials(p: BoxStore.Customer): String {
    // Takes the first letter of at most two words, so "ada lovelace king" gives "AL"; with a null
    // or empty name, "zed@x" gives "Z", and with neither name nor email the result is "?".
    val name = p.name?.takeIf { it.isNotEmpty() }
    return name?.split(" ")?.filter { it.isNotEmpty() }
        ?.take(2)?.joinToString("") { it.first().toString() }?.uppercase()
        ?: (p.email ?: "?").take(1).uppercase()
}

/**
 * Home page for a business whose shop lives on its box: reads orders, products and
 * customers from the store, then shows the view that fits what came back.
 */
@Composable
fun BoxHomePage(b: Business) {
    // Three Answers are kept separately; the page needs orders and products before showing
    // anything, while customers go straight to HomeReady.
    val orders = remember { mutableStateOf<BoxStore.Answer<BoxStore.Orders>?>(null) }
    val products = remember { mutableStateOf<BoxStore.Answer<BoxStore.Products>?>(null) }
    val customers = remember { mutableStateOf<BoxStore.Answer<BoxStore.Customers>?>(null) }
    val round = remember { mutableStateOf(0) }
    val readAt = remember { mutableStateOf<Long?>(null) }
    val reading = remember { mutableStateOf(false) }

    // Keyed on the round like StoreLoader, so Refresh and the retry buttons all start a new read.
    LaunchedEffect(round.value) {
        reading.value = true
        // Orders, products and customers; returns once every read has finished.
        coroutineScope {
            loadBoxHome(orders, products, customers)
        }
        // The read time is stamped only after the scope returns, so it covers all three reads.
        readAt.value = System.currentTimeMillis()
        reading.value = false
        // Runs after every read, whatever the answers were.
        BoxWatch.look()
    }

    // A NoStoreHere from either orders or products shows BoxStatusHome in place of this whole
    // page.
    val o = orders.value
    val p = products.value
    // No store on this device: show the status page instead.
    if (o == BoxStore.Answer.NoStoreHere || p == BoxStore.Answer.NoStoreHere) { BoxStatusHome(b); return }

    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth()
                .padding(horizontal = 52f.sdp(), vertical = 34f.sdp())
        ) {
            Row(Modifier.fillMaxWidth().heightIn(min = 40f.sdp()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Today's date in full, such as "Monday 2 July", in the system zone.
                val day = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
                T(day, Look.inter(13.5f, W.Medium), Look.ink3)
                Spacer(Modifier.weight(1f))
                // Refresh shows only when both orders and products came back; in other states the
                // panel below carries its own retry.
                if (o is BoxStore.Answer.Got && p is BoxStore.Answer.Got) {
                    ReadAt(readAt.value, reading.value)
                    BQuiet(
                        "Refresh",
                        "arrow.clockwise",
                        { round.value++ },
                    )
                }
            }

            // Still reading until both orders and products have answered.
            if (o == null || p == null) { HomeReading() }
            else if (o == BoxStore.Answer.NotConnected || p == BoxStore.Answer.NotConnected) {
                // Not connected is checked before failures, so one not-connected answer shows the
                // connect card even if the other read failed.
                Box(Modifier.padding(top = 30f.sdp()), contentAlignment = Alignment.TopStart) {
                    NotConnected({ round.value++ })
                }
            } else if (o is BoxStore.Answer.Got && p is BoxStore.Answer.Got) {
                // customers is passed as it stands, so HomeReady may receive null, a failure or
                // Got.
                HomeReady(o.value, p.value, customers.value, readAt.value)
            } else {
                Box(Modifier.padding(top = 30f.sdp()), contentAlignment = Alignment.TopStart) {
                    // The orders failure reason is preferred over the products one.
                    val why = (o as? BoxStore.Answer.Failed)?.let { it.why } ?: (p as? BoxStore.Answer.Failed)?.let { it.why } ?: ""
                    Failed(why, reading.value, { round.value++ })
                }
            }
        }
    }
}

// The "reading your store" placeholder: a title, a row of labelled bars, and a
// closing hairline.

@Composable
private fun HomeReading() {
    // Shown until orders and products have both answered.
    T(
        "Reading your store…",
        style = Look.inter(36f, W.Bold, letterSpacing = (-0.9f)),
        color = Look.ink3,
        modifier = Modifier.padding(top = sdp(30f))
    )

    Row(
        modifier = Modifier
            .padding(top = sdp(40f), end = sdp(40f))
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Four placeholder columns, each with a label and then two homeReadingBar calls sized
        // 120×40 and 90×11.
        listOf("Today", "Last 7 days", "To send", "Running low").forEach { l ->
            Column(
                verticalArrangement = Arrangement.spacedBy(sdp(8f)),
                horizontalAlignment = Alignment.Start
            ) {
                T(
                    l,
                    Look.inter(13f, W.Medium),
                    Look.ink3
                )
                homeReadingBar(w = 120f, h = 40f)
                homeReadingBar(w = 90f, h = 11f)
            }
        }
    }

    // The hairline closes the placeholder block, 34 below the bars.
    BHairline(modifier = Modifier.padding(top = sdp(34f)))
}
