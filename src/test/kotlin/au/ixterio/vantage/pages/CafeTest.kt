/*
 * Runs the cafe page readers against a box holding three orders: a paid pickup order with lines,
 * totals, a receipt link and history, a new order, and a ready one.
 */
package au.ixterio.vantage.pages

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import au.ixterio.vantage.net.BoxWatch
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CafeTest {
    private val now = java.time.Instant.now().toString()
    private val cafe = """{"cafe":{"orders":[{"id":"A12","status":"making","mode":"pickup","caller":{"name":"Sam Lee","phone":"+61412345678"},
        "lines":[{"name":"Flat white","options":["oat"],"qty":2,"unit":500,"total":1000}],"totals":{"food":1000,"courier":0,"total":1000,"gst":91},
        "paid":{"at":"$now","via":"card","confirmed":true},"createdAt":"$now",
        "receipt":"https://receipts.example/A12","history":[{"at":"$now","what":"Paid","who":"Vee","kind":"paid"}]},
        {"id":"A13","status":"new","totals":{"total":2000},"paidAt":"$now"},{"id":"A14","status":"ready","totals":{"total":1550},"paidAt":"$now","finishedAt":"$now"}]}}"""

    @Test
    fun `the cafe home reads the day and says it in one sentence`() = runBlocking {
        CafeBox(cafe).use {
            val got = CafeHome.read()
            assertIs<CafeHome.Answer.Got>(got)
            assertEquals(3, got.s.today.orders)
            // The sentence opens with the day's order count, 3 here, and also names the 2 passed
            // in as the kitchen count.
            val said = CafeHome.sentence(got.s, 2)
            assertTrue(said.startsWith("3 orders today"), said)
            assertTrue("2 in the kitchen" in said, said)
        }
    }

    @Test
    fun `a cafe order is read with its receipt, and an unknown one is not found`() = runBlocking {
        CafeBox(cafe).use {
            val d = CafeOrder.read("A12").getOrThrow()
            assertEquals("https://receipts.example/A12", d.receipt)
            assertEquals(1000.0, d.totals.total)
            // An order id that the box does not have comes back as a failed Result rather than as
            // a thrown exception.
            assertTrue(CafeOrder.read("Z99").isFailure)
        }
    }

    @Test
    fun `a look at the box cut short by the page that asked leaves the box online`() = runBlocking {
        CafeBox(cafe).use {
            BoxWatch.state = BoxWatch.State.Fine
            // UNDISPATCHED starts look() at once on this thread, so the cancel lands while it is
            // still running; the state must stay Fine, which shows that a cancelled look is not
            // counted as the box going offline.
            launch(start = CoroutineStart.UNDISPATCHED) { BoxWatch.look() }.cancelAndJoin()
            assertEquals(BoxWatch.State.Fine, BoxWatch.state)
        }
    }
}
