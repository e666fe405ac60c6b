/*
 * Reads a shop's customers and orders from its store's admin API and builds the same BoxStore
 * types the box store returns, so the box store's customers view draws them unchanged. storeRead
 * makes the request with the business's store address and key and turns failures into BoxStore
 * answers. storeCustomers and storeOrders each ask for the newest 100 and parse their lists.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.util.Base64
import kotlinx.serialization.json.JsonObject

/**
 * A shop's customers, read straight from its own store (the admin address and secret key the
 * business carries), with their orders counted from the same store, and shown as the box store's
 * customers are.
 */
@Composable
fun StoreCustomersPage(b: Business) = StoreLoader(
    b, "Customers", listOf("Customers", "New", "Came back"),
    "Newest first" to PanelSection.Customers.railIcon,
    { storeCustomers(b) },
) { c, round ->
    ComposableSingletons_BoxStoreKt.customers { storeOrders(b) }(c, round)
}

/** GET admin/customers on the shop's store, newest first, as the box would have answered it. */
internal suspend fun storeCustomers(b: Business) = storeRead(b, "admin/customers?limit=100&order=-created_at") { j ->
    val list = j.list("customers").map { c ->
        BoxStore.Customer(c.str("id").orEmpty(), fullName(c), c.str("email"), c.str("created_at"), c.bool("has_account"))
    }
    // The total comes from the answer's count, or from the number of customers read when there is
    // no count.
    BoxStore.Customers(j.int_("count") ?: list.size, list)
}

/** GET admin/orders on the shop's store, newest first, as the box would have answered it. */
internal suspend fun storeOrders(b: Business) = storeRead(b, "admin/orders?limit=100&order=-created_at") { j ->
    val list = j.list("orders").map { o ->
        BoxStore.Order(o.str("id").orEmpty(), o.int_("display_id"), o.str("created_at"), o.str("status"), o.str("payment_status"),
            o.str("fulfillment_status"), o.str("currency_code"), o.o("customer")?.let(::fullName), o.str("email"), null, o.list("items").size)
    }
    // Uses the same count rule. Each order's item count is the length of its items list.
    BoxStore.Orders(j.int_("count") ?: list.size, list)
}

/**
 * Joins the first and last names with blank parts dropped, so a first name alone gives just that
 * name; gives null when neither is left.
 */
private fun fullName(c: JsonObject) = listOfNotNull(c.str("first_name"), c.str("last_name")).filter { it.isNotBlank() }
    .joinToString(" ").ifEmpty { null }

/** One GET on the shop's store with its secret key, read by [parse]. */
private suspend fun <T> storeRead(b: Business, path: String, parse: (JsonObject?) -> T): BoxStore.Answer<T> {
    // Without a store address, nothing is requested and the page shows as not connected.
    val api = b.storeApi ?: return BoxStore.Answer.NotConnected
    val key = b.storeKey.orEmpty()
    // A secret key goes as the user name of basic auth, with an empty password.
    val auth = "Basic " + Base64.getEncoder().encodeToString("$key:".toByteArray())
    return try {
        // 25 is passed as this request's timeout, and the JSON body, or null, goes to parse.
        BoxStore.Answer.Got(parse(Http.json("GET", Http.join(api, path), mapOf("Authorization" to auth), timeout = 25L).obj))
    } catch (e: HttpError) {
        // A 401 or 403 means the key was refused; any other HTTP error gets the general words.
        BoxStore.Answer.Failed(if (e.code == 401 || e.code == 403) BoxStore.words("store-key-refused") else BoxStore.words(null))
    } catch (e: Exception) {
        // Any other failure, including one in parse, gets the general words.
        BoxStore.Answer.Failed(BoxStore.words(null))
    }
}
