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

/**
 * Your store, seen through the box.
 *
 * The phone asks the box. The box asks the store.
 */
object BoxStore {

    private val AU = Locale.forLanguageTag("en-AU")

    class Products(val count: Int, val products: List<Product>)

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

    class Customer(
        val id: String,
        val name: String?,
        val email: String?,
        val since: String?,
        val account: Boolean?,
    )

    /** What came of asking the box for a store page. */
    sealed class Answer<out T> {
        class Got<T>(val value: T) : Answer<T>()
        object NotConnected : Answer<Nothing>()
        object NoStoreHere : Answer<Nothing>()
        class Failed(val why: String) : Answer<Nothing>()
    }

    private fun products(o: JsonObject) = Products(
        count = int_(o, "count") ?: 0,
        products = list(o, "products").map {
            // An entry that is not an object throws here, which read turns into Failed.
            val p = it as JsonObject
            // A missing id or title becomes an empty string, never null; the other fields stay
            // null when absent.
            Product(
                str(p, "id").orEmpty(), str(p, "title").orEmpty(), str(p, "status"),
                str(p, "image"), int_(p, "variants"), dbl(p, "price"), int_(p, "stock"),
            )
        },
    )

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
        val got = BoxClient.get(path, 25L)
        // A body that is not JSON, or not an object, becomes null here instead of throwing, so an
        // error reply from the box still reaches the status checks below.
        val body = got?.second?.let { b ->
            runCatching { getObj(Json.parseToJsonElement(b.toString(Charsets.UTF_8))) }.getOrNull()
        }
        when {
            // A null reply means there is no box to ask, which is not the same as being unable to
            // reach one.
            got == null -> Answer.Failed("This device is not connected to a box.")
            // A 200 whose body did not parse is not Got; it falls through to Failed with the
            // generic words.
            got.first == 200 && body != null -> Answer.Got(parse(body))
            got.first == 409 -> Answer.NotConnected
            // A 404 counts as no store only when the box says "not-found"; any other 404 falls
            // through to Failed.
            got.first == 404 && str(body, "error") == "not-found" -> Answer.NoStoreHere
            else -> Answer.Failed(words(str(body, "error")))
        }
    } catch (e: Exception) {
        // Anything thrown, including a cast or parse failure inside parse, ends up here with the
        // reach message.
        Answer.Failed("This device cannot reach your box. Check Tailscale is on, then try again.")
    }

    suspend fun products(): Answer<Products> = read("/store/products", ::products)
    suspend fun orders(): Answer<Orders> = read("/store/orders", ::orders)
    suspend fun customers(): Answer<Customers> = read("/store/customers", ::customers)

    /**
     * Connect the box to this shop. Null on success, words on a failure.
     */
    suspend fun connect(address: String, key: String): String? {
        val got = try {
            BoxClient.post("/store/connect", buildJsonObject {
                put("address", address); put("key", key)
            }, 30L)
        } catch (e: Exception) {
            return "This device cannot reach your box. Check Tailscale is on, then try again."
        }
        if (got == null) return "This device is not connected to a box."
        // Null means success, so any status other than 200 must return some words.
        if (got.first == 200) return null
        // A missing or unreadable body leaves the code null, which words turns into the generic
        // message.
        val code = runCatching { str(getObj(Json.parseToJsonElement(got.second!!.toString(Charsets.UTF_8))), "error") }.getOrNull()
        return words(code)
    }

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
        val nf = NumberFormat.getCurrencyInstance(AU)
        // An unknown currency code throws here and is ignored, so the formatter keeps the en-AU
        // default, AUD.
        runCatching {
            // Codes are upper-cased first, so "usd" is read as "USD".
            nf.currency = Currency.getInstance(code?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT) ?: "AUD")
        }
        return nf.format(v)
    }

    /** "2 Jul", or "2 Jul 2023" if it was not this year. Empty if there is no date to read. */
    fun `when`(s: String?): String {
        val d = date(s) ?: return ""
        val pattern = if (d.year == LocalDate.now().year) "d MMM" else "d MMM yyyy"
        // English month names on every device, whatever its language.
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
        // Empty keys are skipped because orders with neither email nor name are all counted under
        // "", and no customer should pick up that count.
        c.email?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { counts[it]?.let { n -> return n } }
        c.name?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { counts[it]?.let { n -> return n } }
        // No match by email or name counts as no orders.
        return 0
    }
}
