/*
 * Drives the Kitchen object and KitchenPage against a CafeBox holding one cafe's JSON. The tests
 * check that orders are read, moved through start, finish and collect, kept under a limit, and
 * sorted into upcoming and big. Each test opens its own CafeBox with use, so the box lasts only
 * for that test's calls. Kitchen's calls suspend and run inside runBlocking, while the page test
 * drives a Screen and polls the box's saved state.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.Screen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class KitchenTest {
    /**
     * One new pickup order with a single priced line, already paid; its id A12 is the one the tap
     * calls below name.
     */
    private val cafe = """{"cafe":{"orders":[{"id":"A12","status":"new","mode":"pickup","caller":{"name":"Sam Lee"},
        "priced":{"lines":[{"name":"Flat white","options":["oat"],"qty":2,"total":1000}]},"totals":{"total":1000},
        "paidAt":"2026-12-14T09:00:00Z","createdAt":"2026-12-14T09:00:00Z"}]}}"""

    @Test
    fun `a ticket is started, finished and picked up, and a second start has moved on`() = runBlocking {
        CafeBox(cafe).use {
            val got = Kitchen.read()
            assertIs<Kitchen.Answer.Got>(got)
            assertEquals(listOf("A12"), got.s.orders.map { it.id })
            assertNull(Kitchen.tap("A12", "start"))
            // A successful tap returns null, and a refused one returns a sentence, so a second
            // start on an order that is already started gets the moved-on words.
            assertEquals("Order A12 had already moved on.", Kitchen.tap("A12", "start"))
            assertNull(Kitchen.tap("A12", "finish"))
            assertNull(Kitchen.tap("A12", "collect"))
            // A collected order leaves the kitchen's list.
            assertTrue((Kitchen.read() as Kitchen.Answer.Got).s.orders.isEmpty())
        }
    }

    @Test
    fun `the kitchen limit is a whole number from 1 to 200`() = runBlocking {
        CafeBox(cafe).use {
            // The values just outside each end of the range give the same words, while 12 is
            // accepted and then read back from the kitchen.
            assertEquals("The limit is a whole number from 1 to 200.", Kitchen.setLimit(0))
            assertEquals("The limit is a whole number from 1 to 200.", Kitchen.setLimit(201))
            assertNull(Kitchen.setLimit(12))
            assertEquals(12, (Kitchen.read() as Kitchen.Answer.Got).s.kitchenLimit)
        }
    }

    @Test
    fun `a limit typed on the page outlasts the kitchen's next reads and is saved`() {
        CafeBox(cafe).use { box ->
            Screen { KitchenPage(Business("box-cafe", "Corner Cafe", "")) }.use {
                it.waitForText("Set the kitchen's limit before taking orders")
                it.type(0, "12")
                // The page reads the kitchen every three seconds.
                repeat(35) { _ -> it.draw(); Thread.sleep(100) }
                it.press("Save")
                it.waitFor("the limit saved") { box.state()["cafe"]!!.jsonObject["kitchenLimit"]?.jsonPrimitive?.int == 12 }
            }
        }
    }

    @Test
    fun `a box without a cafe says so`() = runBlocking {
        CafeBox("{}").use { assertEquals(Kitchen.Answer.NoCafe, Kitchen.read()) }
    }

    @Test
    fun `pre-orders more than 45 minutes off wait under Upcoming, and big orders are flagged`() = runBlocking {
        // P1 is due in 90 minutes and P2 in 30, which puts them on either side of the 45-minute
        // line; P1 also holds six pies to P2's one, and only P1 is expected to be flagged big.
        val later = Instant.now().plus(Duration.ofMinutes(90)).toString()
        val soon = Instant.now().plus(Duration.ofMinutes(30)).toString()
        CafeBox("""{"cafe":{"orders":[
            {"id":"P1","status":"new","preorderFor":"$later","priced":{"lines":[{"name":"Pie","qty":6,"total":3000}]},"totals":{"total":3000}},
            {"id":"P2","status":"new","preorderFor":"$soon","priced":{"lines":[{"name":"Pie","qty":1,"total":500}]},"totals":{"total":500}}]}}""").use {
            val k = (Kitchen.read() as Kitchen.Answer.Got).s
            val now = Instant.now()
            assertEquals(listOf("P1"), k.orders.filter { Kitchen.upcoming(it, now) }.map { it.id })
            assertEquals(listOf("P1"), k.orders.filter { Kitchen.big(it) }.map { it.id })
        }
    }
}
