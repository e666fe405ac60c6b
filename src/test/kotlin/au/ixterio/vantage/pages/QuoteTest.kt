package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The quote against the evaluator stand-in: a price comes back; a typed client is looked up. */
class QuoteTest {
    private val data = """{"api/prices":{"front-desk":900},"api/clients":{"clients":[
        {"id":"c1","name":"Harbour Cafe","email":"hi@harbour.example"},{"id":"c2","name":"Lena Ford"}]}}"""

    @Test
    fun `the quote is priced by the evaluator`() = Stand("data.mjs", 18621, data).use {
        Addresses.evaluator = "http://127.0.0.1:18621/"
        runBlocking { QuoteStore.price() }
        assertNotNull(QuoteStore.quote)
        assertNull(QuoteStore.trouble)
    }

    @Test
    fun `a typed name finds the client, and picking it fills the card`() = Stand("data.mjs", 18622, data).use {
        Addresses.evaluator = "http://127.0.0.1:18622/"
        QuoteStore.setName("harb")
        QuoteStore.scheduleClientSearch("harb")
        runBlocking { withTimeout(5_000) { while (QuoteStore.clients.map { it["id"].toString() } != listOf("\"c1\"")) delay(25) } }
        QuoteStore.pickClient(QuoteStore.clients.first())
        assertEquals("Harbour Cafe", QuoteStore.clientName)
        assertFalse(QuoteStore.invoiceClient)
        assertTrue(QuoteStore.clients.isEmpty())
    }
}
