/*
 * Tests the store pages and BoxStore through a CafeBox that reads store data from a Stand on port
 * 19000. start makes both before each test; stop closes the box before the store and deletes
 * BoxPass.file and the box directory, so no pairing or connection reaches the next test. Some
 * tests call connectStoreCardGo or storeCustomers directly inside runBlocking, others compose
 * pages and drive them by fields and presses. The last two test orderCounts and homeSentence as
 * plain functions.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxPass
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/** The store, through a paired box stand-in that reads a store stand-in. */
class StoreTest {
    /**
     * o1 is captured and not fulfilled while o2 is fulfilled and created later, which decides the
     * waiting count and the newest-first order below.
     */
    private val storeData = """{
      "admin/products": {"count": 2, "products": [
        {"id": "p1", "title": "Mug", "status": "published", "variants": [{"prices": [{"amount": 1850, "currency_code": "aud"}], "inventory_quantity": 3}]},
        {"id": "p2", "title": "Tee", "status": "draft", "variants": [{"prices": [{"amount": 3000, "currency_code": "aud"}], "inventory_quantity": 40}]}]},
      "admin/orders": {"count": 2, "orders": [
        {"id": "o1", "display_id": 11, "status": "pending", "payment_status": "captured", "fulfillment_status": "not_fulfilled", "customer": {"first_name": "Ann", "last_name": "Lee"}, "email": "ann@example.com", "total": 3700, "items": [{"quantity": 1}, {"quantity": 1}], "created_at": "2026-12-01T10:00:00Z"},
        {"id": "o2", "display_id": 12, "status": "pending", "payment_status": "captured", "fulfillment_status": "fulfilled", "customer": {"first_name": "Ann", "last_name": "Lee"}, "email": "ann@example.com", "total": 1850, "items": [{"quantity": 1}], "created_at": "2026-12-02T10:00:00Z"}]},
      "admin/customers": {"count": 1, "customers": [
        {"id": "c1", "first_name": "Ann", "last_name": "Lee", "name": "Ann Lee", "email": "ann@example.com", "created_at": "2026-11-30T09:00:00Z", "has_account": true}]}
    }"""

    private lateinit var store: Stand
    private lateinit var box: CafeBox

    @BeforeTest fun start() {
        store = Stand("data.mjs", 19000, storeData)
        box = CafeBox("{}")
    }

    /**
     * The box is closed before the store it reads, then its pass file and directory are deleted.
     */
    @AfterTest fun stop() { box.close(); store.close(); BoxPass.file.delete(); box.dir.deleteRecursively() }

    @Test fun `a store not yet connected is connected with its address and key, then read`() = runBlocking<Unit> {
        // Before connecting, the box has no store to read, so products answers NotConnected.
        assertIs<BoxStore.Answer.NotConnected>(BoxStore.products())
        val working = mutableStateOf(false); val problem = mutableStateOf<String?>(null)
        // The address has spaces around it, and the connect still succeeds with it.
        val address = mutableStateOf(" http://127.0.0.1:19000/ "); val key = mutableStateOf("sk_test")
        var connected = false
        // coroutineScope returns only after work started in it ends, so `connected` is set by then
        // if the connect called its callback.
        coroutineScope { connectStoreCardGo(true, this, working, problem, address, key, { connected = true }) }
        assertTrue(connected)
        assertNull(problem.value)
        // The key field is emptied once connected.
        assertEquals("", key.value)
        val products = assertIs<BoxStore.Answer.Got<BoxStore.Products>>(BoxStore.products()).value
        assertEquals(listOf("Mug", "Tee"), products.products.map { it.title })
        val orders = assertIs<BoxStore.Answer.Got<BoxStore.Orders>>(BoxStore.orders()).value
        // newestFirst puts 12, the later order, before 11.
        assertEquals(listOf(12, 11), orders.orders.sortedWith(newestFirst).map { it.number })
        // Only o1 counts as waiting: captured and not fulfilled.
        assertEquals(1, orders.orders.count { BoxStore.waiting(it) })
    }

    @Test fun `from the window the store is connected, then its orders, products and customers show`() {
        Screen { StorePage(Business("leaf", "Leaf", "", kind = "shop", tools = listOf("store"))) }.use { s ->
            s.waitForText("Connect your store")
            s.type(0, "http://127.0.0.1:19000/")
            s.type(1, "sk_test")
            s.press("Connect my store")
            s.waitForText("Waiting to be sent first")
            s.press("Products")
            s.waitForText("Mug")
            s.press("Customers")
            s.waitForText("Ann Lee")
        }
    }

    @Test fun `the box's refusal of an address is worded for the owner and keeps the key`() = runBlocking<Unit> {
        val working = mutableStateOf(false); val problem = mutableStateOf<String?>(null)
        val address = mutableStateOf("my shop"); val key = mutableStateOf("sk_test")
        coroutineScope { connectStoreCardGo(true, this, working, problem, address, key, { }) }
        // The box refuses "my shop" as an address; the problem is worded for the owner, the key is
        // kept for another try, and working goes back to false.
        assertEquals("That does not look like a web address.", problem.value)
        assertEquals("sk_test", key.value)
        assertEquals(false, working.value)
    }

    @Test fun `a shop's customers are read straight from its store`() = runBlocking<Unit> {
        // A shop Business carries its own store address and key, so storeCustomers reads the store
        // without the box.
        val shop = Business("shop", "Shop", "", kind = "shop", storeApi = "http://127.0.0.1:19000/", storeKey = "sk_test")
        val got = assertIs<BoxStore.Answer.Got<BoxStore.Customers>>(storeCustomers(shop)).value
        assertEquals(1, got.count)
        assertEquals("Ann Lee", got.customers.single().name)
        assertEquals(true, got.customers.single().account)
        // Port 9 gets no answer here, and the failure is worded as the store not answering.
        val gone = storeCustomers(shop.copy(storeApi = "http://127.0.0.1:9/"))
        assertEquals("Your store did not answer. Try again.", assertIs<BoxStore.Answer.Failed>(gone).why)
    }

    @Test fun `from the window a shop's customers and their orders show from its own store`() {
        val shop = Business("shop", "Shop", "", kind = "shop", storeApi = "http://127.0.0.1:19000/", storeKey = "sk_test")
        Screen { StoreCustomersPage(shop) }.use { s ->
            s.waitForText("Ann Lee")
            s.waitForText("Has an account")
            // Both orders in the data share the customer's email, giving the two orders and the
            // repeat-buyer note.
            s.waitForText("2 orders")
            s.waitForText("bought more than once")
        }
    }

    @Test fun `orders are counted per customer by email, then by name, never cancelled ones`() {
        // Only status, name and email matter to the counts; the other fields are null.
        fun order(email: String?, name: String?, status: String = "pending") =
            BoxStore.Order("x", null, null, status, null, null, null, name, email, null, null)
        // The two emails differ only in case and count together, orders without an email count by
        // name, and the canceled one is left out.
        val counts = BoxStore.orderCounts(listOf(order("Ann@Example.com", "Ann"), order("ann@example.com", "Ann"),
            order(null, "Bob"), order(null, "Bob", "canceled")))
        assertEquals(2, BoxStore.orderCount(BoxStore.Customer("1", "Ann", "ann@example.com", null, null), counts))
        assertEquals(1, BoxStore.orderCount(BoxStore.Customer("2", "Bob", null, null, null), counts))
        // A customer with no matching orders gets 0.
        assertEquals(0, BoxStore.orderCount(BoxStore.Customer("3", "Cy", "cy@example.com", null, null), counts))
    }

    @Test fun `the home sentence names waiting orders first, then stock`() {
        val waiting = BoxStore.Order("o", 1, null, "pending", "captured", null, null, "Ann", null, 10.0, 1)
        val low = BoxStore.Product("p", "Mug", "published", null, null, 5.0, 0)
        // The waiting order is named before the sold-out product; with nothing at all, the
        // sentence says nothing is on sale.
        assertEquals("One order is waiting to go out, and Mug is sold out.", homeSentence(listOf(waiting), listOf(low), emptyList(), 1, null))
        assertEquals("Your store has nothing on sale yet.", homeSentence(emptyList(), emptyList(), emptyList(), 0, null))
    }
}
