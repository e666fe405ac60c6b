package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.util.Base64

/**
 * A shop's customers, read straight from its own store (the admin address and secret key the
 * business carries), and shown as the box store's customers are.
 */
@Composable
fun StoreCustomersPage(b: Business) = StoreLoader(
    b, "Customers", listOf("Customers", "New", "Came back"),
    "Newest first" to PanelSection.Customers.railIcon,
    { storeCustomers(b) },
) { c, round ->
    ComposableSingletons_BoxStoreKt.`getLambda$806260800$vantage_desktop`()(c, round)
}

/** GET admin/customers on the shop's store, newest first, as the box would have answered it. */
internal suspend fun storeCustomers(b: Business): BoxStore.Answer<BoxStore.Customers> {
    val api = b.storeApi ?: return BoxStore.Answer.NotConnected
    val key = b.storeKey.orEmpty()
    // A secret key goes as the user name of basic auth, with an empty password.
    val auth = "Basic " + Base64.getEncoder().encodeToString("$key:".toByteArray())
    return try {
        val j = Http.json("GET", Http.join(api, "admin/customers?limit=100&order=-created_at"),
            mapOf("Authorization" to auth), timeout = 25L).obj
        val list = j.list("customers").map { c ->
            val name = listOfNotNull(c.str("first_name"), c.str("last_name")).filter { it.isNotBlank() }
                .joinToString(" ").ifEmpty { null }
            BoxStore.Customer(c.str("id").orEmpty(), name, c.str("email"), c.str("created_at"), c.bool("has_account"))
        }
        BoxStore.Answer.Got(BoxStore.Customers(j.int_("count") ?: list.size, list))
    } catch (e: HttpError) {
        BoxStore.Answer.Failed(if (e.code == 401 || e.code == 403) BoxStore.words("store-key-refused") else BoxStore.words(null))
    } catch (e: Exception) {
        BoxStore.Answer.Failed(BoxStore.words(null))
    }
}
