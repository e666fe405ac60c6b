/*
 * Drives the quote page, the client form and the invoice panel through a Screen while a Stand
 * serves the JSON catalogue, clients, register and invoices below, then checks both what the page
 * shows and what QuoteStore holds. QuoteStore is a shared object, so every test first resets it to
 * one front desk and two stages. Each test prices that scope before the page is built, then
 * changes it by presses or typing. Prices are then checked through waitFor polls on the quote the
 * evaluator returns. Client tests read the Stand's data back to see what a save wrote.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.Screen
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The quote page against the evaluator stand-in (surefire points IXTERIO_SERVER at port 20150). */
class QuoteTest {
    private val ixterio = Business("ixterio", "IxteRio", "")

    // The evaluator's catalogue, clients, register and open invoices.
    private val data = """{"rate":100,"used":0.5,"gst":0.1,
        "groups":[{"id":"staff","n":"Staff","d":"People on the desk"},{"id":"web","n":"Web","d":"Sites and shops"}],
        "items":[
         {"id":"front-desk","kind":"service","group":"staff","name":"Front desk","price":1000,"hrs":4,"countable":true,"each":200},
         {"id":"website","kind":"service","group":"web","name":"Website","price":2000,"hrs":12,"includes":["ups"]},
         {"id":"ups","kind":"hardware","name":"UPS","sell":400,"cost":250,"hrs":0.5},
         {"id":"net-small","kind":"hardware","name":"Small network","sell":900,"cost":500,"hrs":2},
         {"id":"website-care","kind":"care","name":"Website care","price":80,"infra":20,"amort":10,"cap":1,"for":["website"]}],
        "plans":[{"name":"Monthly","count":6,"every":"month"}],
        "clients":[{"id":"c1","person":{"name":"Nora Hale","email":"nora@harbour.example","phone":"0400 111 222"},
          "business":{"name":"Harbour Cafe","abn":"51824753556","address":{"line1":"1 Quay St","suburb":"Docklands","state":"VIC","postcode":"3008"}}},
         {"id":"c2","person":{"name":"Lena Ford"},"business":{"name":""}}],
        "register":[{"abn":"12345678901","name":"BLUE WREN BAKERY PTY LTD","type":"Australian Private Company","state":"NSW","postcode":"2000","status":"Active","gst":"2001-07-01"}],
        "postcodes":[{"from":3000,"to":3999,"state":"VIC"},{"from":2000,"to":2599,"state":"NSW"}],
        "invoices":[{"id":"inv-1","who":"Harbour Cafe","amount":1650,"raised":"2020-01-01","due":"2020-01-15"},
         {"id":"inv-2","who":"Lena Ford","amount":440,"raised":"2026-01-01","due":"2099-01-10"},
         {"id":"inv-3","who":"Old Mill","amount":99,"raised":"2020-01-01","due":"2020-01-15","paid":true}]}"""

    /**
     * Each test opens its own Stand on port 20150 seeded with the same data, and use closes it
     * when the test ends.
     */
    private fun evaluator() = Stand("evaluator.mjs", 20150, data)

    /**
     * Reads the Stand's current data rather than the seed, so clients saved by the form show up
     * here.
     */
    private fun Stand.clients(): List<JsonObject> =
        Json.parseToJsonElement(data()).jsonObject["clients"]!!.jsonArray.map { it.jsonObject }

    // Each test starts from the page's first scope: the front desk picked, no client.
    @BeforeTest fun firstScope() = with(QuoteStore) {
        // QuoteStore outlives a test, so picks, edits, counts, client search and pushed pages from
        // an earlier test would otherwise carry into the next.
        picked.clear(); picked.add("front-desk"); hardware.clear(); manualCare.clear()
        prices.clear(); costs.clear(); staffCount = 1; stages = 2
        client = null; clientName = ""; clients = emptyList()
        PageStack.clear()
    }

    // The page as the window shows it, with the scope the test set priced.
    private fun page(): Screen {
        // Pricing before the page is built means the quote for the preset scope is already there
        // on the first frame.
        runBlocking { QuoteStore.price() }
        return Screen { QuotePage(ixterio) }
    }

    /**
     * Polls until the latest quote passes the check; a null quote counts as not yet priced.
     */
    private fun Screen.priced(what: String, ok: (JsonObject) -> Boolean) =
        waitFor(what) { QuoteStore.quote?.let(ok) == true }

    /**
     * first throws if the evaluator left the item out, which fails the test at that point.
     */
    private fun JsonObject.item(kind: String, id: String) = list(kind).first { it.str("id") == id }

    @Test
    fun `services, hardware, staff and care picked on the page are priced by the evaluator`() = evaluator().use {
        page().use { s ->
            s.waitForText("Small network")
            s.press("Website", exact = false)
            s.press("Small network", exact = false)
            // The wait ends only once the network is on, so the website press is priced by then
            // too.
            s.priced("the website and the network") { q -> q.item("allHardware", "net-small").bool("on") == true }
            // The website brings its UPS in its tier and its care plan with it.
            val q = QuoteStore.quote!!
            // The website's includes list names the UPS, so the UPS comes in with the website.
            assertEquals(true, q.item("allHardware", "ups").bool("ridesInTier"))
            // The care item lists the website in its for field, so picking the website turns its
            // care on without a press.
            assertEquals(true, q.item("allCare", "website-care").bool("on"))
            // Three on the front desk, and the care plan turned off by hand.
            QuoteStore.staffCount = 3
            s.press("Website care", exact = false)
            s.priced("three staff and no care") { it.item("allCare", "website-care").bool("on") == false }
            // 1000 + 2 x 200, 2000, 900, before GST.
            s.waitForText("\$4,730")
            // Three staff is two past the first: (1000 + 2 × 200) × 1.1 = 1540. The page total is
            // (1400 + 2000 + 900) × 1.1 = 4730.
            assertEquals(1540.0, QuoteStore.quote!!.item("allServices", "front-desk").dbl("chargedInc"))
            // With the only care plan off, no quote line is monthly.
            assertTrue(QuoteStore.quote!!.list("lines").none { it.bool("monthly") == true })
            assertNull(QuoteStore.trouble)
        }
    }

    @Test
    fun `a price typed on a tile and a cost set for it are what the evaluator prices`() = evaluator().use {
        // Set before the page is built, so the first pricing already holds the network at 900 ×
        // 1.1 = $990.
        QuoteStore.hardware.add("net-small")
        page().use { s ->
            s.waitForText("\$990")
            s.press("\$990")
            // Field 2 is the price box opened by pressing the tile's price.
            s.type(2, "770")
            s.press("Use this price")
            // The price is typed with GST, and is what the tile then shows.
            s.priced("the typed price") { it.item("allHardware", "net-small").bool("edited") == true }
            assertEquals(770.0, QuoteStore.quote!!.item("allHardware", "net-small").dbl("sellInc"))
            s.waitForText("\$770")
            QuoteStore.costs["net-small"] = 600.0
            runBlocking { QuoteStore.price() }
            // 770 with GST is 700 without; less the 600 cost set here leaves 100 profit.
            assertEquals(100.0, QuoteStore.quote!!.item("allHardware", "net-small").dbl("profitEx"))
        }
    }

    @Test
    fun `stages split the deposit into the payments, and a go-live day is picked`() = evaluator().use {
        page().use { s ->
            s.waitForText("Front desk")
            // Three stages make $1,100 (1000 × 1.1) half deposit, $550, and two payments of $275.
            s.press("Three")
            s.priced("three stages") { q -> q.list("schedules").any { it.str("name") == "3 stages" } }
            // $1,100 with GST: half down, the rest in two stages.
            s.press("Payment as invoiced", exact = false)
            s.press("3 stages - 2 after \$275", exact = false)
            s.waitForText("deposit \$550")
            // A day in the same month is picked, the next one or, from the 28th on, the one
            // before, so the picker shows its number without changing month.
            val day = QuoteStore.goLive.let { if (it.dayOfMonth < 28) it.plusDays(1) else it.minusDays(1) }
            // The button is found by the go-live date in the page's own format.
            s.press(QuoteStore.goLive.format(DateTimeFormatter.ofPattern("EEE d MMMM yyyy", Locale.ENGLISH)), exact = false)
            s.press(day.dayOfMonth.toString())
            assertEquals(day, QuoteStore.goLive)
            s.waitForText(day.format(DateTimeFormatter.ofPattern("EEE d MMMM yyyy", Locale.ENGLISH)))
        }
    }

    @Test
    fun `clear takes the scope back to nothing, and the evaluator warns of it`() = evaluator().use {
        QuoteStore.hardware.add("net-small")
        // Set to three so the assertion below can see Clear put it back to the default of two.
        QuoteStore.stages = 3
        page().use { s ->
            s.waitForText("\$990")
            s.press("Clear")
            s.priced("an empty scope") { it.list("lines").isEmpty() }
            assertEquals(2, QuoteStore.stages)
            // The page's empty message and the evaluator's warning are different texts, and each
            // is checked as written.
            s.waitForText("Nothing is ticked yet.")
            assertEquals(listOf("Nothing is picked yet."), QuoteStore.quote!!.list("warnings").map { it.str("text") })
        }
    }

    @Test
    fun `a price below cost is warned of, and the chip opens the warnings`() = evaluator().use {
        QuoteStore.hardware.add("net-small")
        // A set price of 500 against the 500 cost in the data gives the one warning the chip
        // counts.
        QuoteStore.prices["net-small"] = 500.0
        page().use { s ->
            s.waitForText("1 to check")
            s.press("1 to check", exact = false)
        }
        // The chip pushes a page onto PageStack, so that page's content is drawn on its own to
        // read the warning.
        Screen { PageStack.pages.last().content() }.use { s -> s.waitForText("Small network is priced below what it costs") }
    }

    @Test
    fun `a typed name finds the client, and picking it fills the card`() = evaluator().use {
        // "harb" matches only Harbour Cafe, whose person is Nora Hale.
        pick("harb")
        assertEquals("Nora Hale", QuoteStore.clientName)
        assertFalse(QuoteStore.invoiceClient)
        // Picking a client empties the search results.
        assertTrue(QuoteStore.clients.isEmpty())
    }

    @Test
    fun `the client name typed on the page can be cleared`() = evaluator().use {
        page().use { s ->
            s.waitForText("Small network")
            // Field 0 is the client name; typing a single letter and then an empty string shows
            // the name follows the field both ways.
            s.type(0, "N")
            assertEquals("N", QuoteStore.clientName)
            s.type(0, "")
            assertEquals("", QuoteStore.clientName)
        }
    }

    @Test
    fun `a client is made from the business register, then edited with a postcode's state`() = evaluator().use { ev ->
        var saved: String? = null
        Screen { ClientForm { saved = it } }.use { s ->
            s.type(0, "Mia Stone")
            s.type(1, "wren")
            // The register's capitalised name shows in the form's own casing, which is the text
            // pressed.
            s.waitForText("Blue Wren Bakery pty ltd")
            s.press("Blue Wren Bakery pty ltd", exact = false)
            s.waitForText("active · registered for GST")
            s.type(3, "mia@bluewren.example")
            s.press("Save to Pulse")
            s.waitFor("the saved client") { saved != null }
        }
        val made = ev.clients().first { it.str("id") == saved }
        // The ABN and NSW state come from the register entry, not from typing.
        assertEquals("12345678901", made.o("business").str("abn"))
        assertEquals("NSW", made.o("business").o("address").str("state"))
        val id = saved
        // Cleared so the second wait ends only on the edit's save, which hands back the same id.
        saved = null
        Screen { ClientForm(id) { saved = it } }.use { s ->
            s.waitForText("registered for GST")
            s.type(7, "")
            // 3121 falls in the 3000 to 3999 range, which the data maps to VIC.
            s.type(8, "3121")
            // The state's hint gives way to the state the postcode gives.
            s.waitFor("the postcode's state") { !s.shows("VIC") }
            s.press("Save changes")
            s.waitFor("the edited client") { saved == id }
        }
        val edited = ev.clients().first { it.str("id") == id }.o("business").o("address")
        assertEquals("VIC" to "3121", edited.str("state") to edited.str("postcode"))
        // The edit keeps the person's name from the first save.
        assertEquals("Mia Stone", ev.clients().first { it.str("id") == id }.o("person").str("name"))
    }

    @Test
    fun `the owed chip adds up the open invoices and opens Money`() = evaluator().use {
        page().use { s ->
            s.waitForText("\$2,090 owed · \$1,650 late")
            // The rows keep the data's order.
            assertEquals(listOf("inv-1", "inv-2"), Quotes.owing!!.rows.map { it.id })
            s.press("\$2,090 owed", exact = false)
            assertEquals(PanelSection.Money, Nav.section)
        }
    }

    @Test
    fun `the invoice panel holds until a client with an email is picked, then processes`() = evaluator().use {
        page().use { s ->
            s.waitForText("Choose a client first.")
            // Lena Ford has no email in the data, so the panel keeps holding after she is picked.
            pick("Lena")
            s.waitForText("Lena Ford has no email. Add one in Pulse first.")
            pick("harb")
            s.press("Process")
            // Process pushes exactly one page, whose content is then drawn on its own below.
            assertEquals(1, PageStack.pages.size)
        }
        Screen { PageStack.pages.last().content() }.use { s ->
            s.waitForText("Nora Hale")
            // The preset scope is the front desk alone, so the total is $1,100.
            assertTrue(s.shows("Front desk") && s.shows("\$1,100"))
        }
    }

    // Types a name in the client field, as the card does, and picks the one client it finds.
    private fun pick(name: String) = runBlocking {
        // The page's first load of the register may land after the search; the search is then typed again.
        withTimeout(10_000) {
            // Retries until exactly one client matches, since a late first load of the register
            // can replace an earlier result.
            while (QuoteStore.clients.size != 1) {
                QuoteStore.setName(name)
                QuoteStore.scheduleClientSearch(name)
                // Waits up to 40 × 25 ms, about one second, per attempt before typing again; the
                // whole search gives up after ten seconds.
                repeat(40) { if (QuoteStore.clients.size != 1) delay(25) }
            }
        }
        // Runs outside the timeout, on the one client the loop left in the list.
        QuoteStore.pickClient(QuoteStore.clients.first())
    }
}
