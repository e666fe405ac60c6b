package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Payments page's reads against the hub stand-in, as the page makes them. */
class PaymentsTest {
    private val key = "k-payments-0123456789ab"
    private val ixterio = Business("ixterio", "IxteRio", "")

    private fun withHub(port: Int, data: String, run: suspend (Stand) -> Unit): Unit = Stand("hub.mjs", port, data).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        BoxConnectors.setTarget(ixterio)
        runBlocking { run(s) }
    }

    @Test
    fun `the payments of every source come back, with their figures`() = withHub(18655, """{"key":"$key",
        "connectors/together/payments":{"currency":"AUD",
          "sources":[{"kind":"stripe","name":"Stripe","ok":true,"can":["refund","paylink"]}],
          "payments":[{"id":"ch_1","amount":250,"status":"paid","at":"${java.time.Instant.now().minusSeconds(3 * 86400)}","who":"Harbour Dental","source":"stripe"},
                      {"id":"ch_2","amount":80,"status":"failed","at":"${java.time.Instant.now().minusSeconds(86400)}","who":"Jo","source":"stripe"}],
          "payouts":[],"disputes":[],"subscriptions":[],"links":[],"invoices":[],"discounts":[]}}""") {
        val got = assertIs<StripePage.Got.Ok>(StripePage.load(false))
        assertEquals(listOf("ch_1", "ch_2"), got.page.payments.map { it.id })
        assertEquals(listOf("ch_2"), got.page.needs().map { it.id })
        assertTrue("refund" in got.page.sources.single().can.orEmpty())
    }

    @Test
    fun `with no payment source the page is the payments job`() = withHub(18656, """{"key":"$key"}""") {
        assertNull(StripePage.load(false))
    }

    @Test
    fun `only strings, flags and string lists are read as such`() {
        val o = kotlinx.serialization.json.Json.parseToJsonElement(
            """{"kind":"stripe","n":3,"ok":true,"s":"true","can":["a",1,"b",null]}""") as kotlinx.serialization.json.JsonObject
        assertEquals("stripe", o.onlyText("kind"))
        assertNull(o.onlyText("n"))
        assertEquals(true, o.onlyBool("ok"))
        assertNull(o.onlyBool("s"))
        assertEquals(listOf("a", "b"), o.onlyTexts("can"))
        assertTrue(o.onlyTexts("none").isEmpty())
    }
}
