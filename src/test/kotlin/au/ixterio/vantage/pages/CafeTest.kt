package au.ixterio.vantage.pages

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CafeTest {
    private val cafe = """{"cafe":{"summary":{"currency":"AUD","today":{"orders":3,"takings":4550},"week":{"orders":21,"takings":31850},
        "kitchen":{"new":1,"making":1,"ready":0},"timing":{"waitMinutes":12,"cookMinutes":8,"from":20},
        "wait":{"minutes":15,"busy":false,"open":2,"learned":true,"from":20},
        "popular":{"days":7,"top":[{"id":"fw","name":"Flat white","count":40}],"least":[]},
        "recent":[{"id":"A12","name":"Sam Lee","total":1000,"status":"making","mode":"pickup","paidAt":"2026-12-14T09:00:00Z","items":"2 Flat white"}]},
        "orders":[{"id":"A12","status":"making","mode":"pickup","caller":{"name":"Sam Lee","phone":"+61412345678"},
        "lines":[{"name":"Flat white","options":["oat"],"qty":2,"unit":500,"total":1000}],"totals":{"food":1000,"courier":0,"total":1000,"gst":91},
        "paid":{"at":"2026-12-14T09:00:00Z","via":"card","confirmed":true},"createdAt":"2026-12-14T09:00:00Z",
        "receipt":"https://receipts.example/A12","history":[{"at":"2026-12-14T09:00:00Z","what":"Paid","who":"Vee","kind":"paid"}]}]}}"""

    @Test
    fun `the cafe home reads the day and says it in one sentence`() = runBlocking {
        CafeBox(cafe).use {
            val got = CafeHome.read()
            assertIs<CafeHome.Answer.Got>(got)
            assertEquals(3, got.s.today.orders)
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
            assertTrue(CafeOrder.read("Z99").isFailure)
        }
    }
}
