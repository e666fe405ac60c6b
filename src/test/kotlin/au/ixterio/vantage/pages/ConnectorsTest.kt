/*
 * Tests BoxConnectors and the Connectors page functions against a local hub server seeded with
 * hub: reading the overview, connecting with typed fields, wording of refusals, disconnecting, and
 * opening a tool's connect page. withHub starts the server on the test's port, saves its address
 * and key with House, targets BoxConnectors at ixterio, and runs the body in runBlocking. That
 * body's scope is handed to connectPageGo, which does its work in it after returning, so the
 * callers poll working, done and problem until the work ends. The PageStack tests clear the shared
 * stack before and after they run.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import au.ixterio.vantage.shell.ConnectLink
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Connectors page's jobs against the hub stand-in, as the page calls them. */
class ConnectorsTest {
    private val key = "k-connectors-0123456789"
    /**
     * Xero starts connected with sign-in health and a trouble text. The stripe key kept here is
     * the same value the key test's second attempt sends, and that attempt connects.
     */
    private val hub = """{"key":"$key","keys":{"stripe":{"key":"sk_live_the_right_one"}},"connectors":{"store":{"connected":false},"services":[
        {"id":"stripe","kind":"stripe","name":"Stripe","connected":false},
        {"id":"shopify","kind":"shopify","name":"Shopify","connected":false},
        {"id":"xero","kind":"xero","name":"Xero","connected":true,"health":"sign-in","trouble":"Xero stopped taking the key."}],
        "sweepMinutes":10,"country":"AU"}}"""
    private val ixterio = Business("ixterio", "IxteRio", "")

    private fun <T> withHub(port: Int, run: suspend CoroutineScope.(Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        BoxConnectors.setTarget(ixterio)
        runBlocking { run(s) }
    }

    @Test
    fun `the tools come back with their state`() = withHub(18610) {
        // assertIs fails unless overview answered Got, and its value is then cast to Overview. The
        // services keep the hub's order.
        val got = assertIs<BoxConnectors.Answer.Got<*>>(BoxConnectors.overview()).value as BoxConnectors.Overview
        assertEquals(listOf("stripe", "shopify", "xero"), got.services.map { it.kind })
        val xero = got.services.first { it.kind == "xero" }
        assertTrue(xero.connected)
        // Xero's sign-in health is shown to the person as "Needs a new key".
        assertEquals("Needs a new key", xero.renewWord)
        // The hub's whole number 10 is read as the Double 10.0.
        assertEquals(10.0, got.sweepMinutes)
    }

    @Test
    fun `connecting sends the typed fields and leaves out a blank optional one`() = withHub(18611) { s ->
        val working = mutableStateOf(false)
        val problem = mutableStateOf<String?>(null)
        // clientId carries spaces that must be trimmed before sending, and secret is only spaces,
        // so it must be left out entirely.
        val values = mutableStateMapOf("shop" to "current.myshopify.com", "clientId" to " abc123 ", "secret" to "  ")
        var done = false
        connectPageGo(true, BoxConnectors.guides.getValue("shopify").asks, this, working, problem, values, "shopify") { done = true }
        // Waits up to 10 seconds for the connect to finish with either done set or a problem.
        withTimeout(10_000) { while (working.value || !done && problem.value == null) delay(20) }
        assertNull(problem.value)
        assertTrue(done)
        val kept = s.data()
        assertTrue("\"clientId\": \"abc123\"" in kept, kept)
        assertFalse("\"secret\"" in kept, kept)
    }

    @Test
    fun `connect is not sent until every needed field is filled`() = withHub(18612) { s ->
        val working = mutableStateOf(false)
        // Called with false and no values, connectPageGo must not start: working stays false, no
        // connect reaches the hub, and the callback throws if it is ever run.
        connectPageGo(false, BoxConnectors.guides.getValue("stripe").asks, this, working, mutableStateOf<String?>(null),
            mutableStateMapOf(), "stripe") { error("connected without a key") }
        assertFalse(working.value)
        assertFalse("\"connect\"" in s.data())
    }

    @Test
    fun `a refused key is worded for the person`() {
        // A known code gets its own wording, and an unknown code falls back to a general try-again
        // sentence.
        assertEquals("The service did not accept that key. Make a fresh one and paste it again.", BoxConnectors.words("key-refused"))
        assertEquals("That did not work just now. Try again in a moment.", BoxConnectors.words("something-new"))
    }

    @Test
    fun `disconnecting a tool takes it off`() = withHub(18613) {
        // disconnect answers true, and a fresh overview then shows xero as not connected.
        assertTrue(BoxConnectors.disconnect("xero"))
        val got = assertIs<BoxConnectors.Answer.Got<*>>(BoxConnectors.overview()).value as BoxConnectors.Overview
        assertFalse(got.services.first { it.kind == "xero" }.connected)
    }

    @Test
    fun `a key the tool does not take is refused in words, and its own key connects it`() = withHub(18614) {
        val working = mutableStateOf(false)
        val problem = mutableStateOf<String?>(null)
        val values = mutableStateMapOf("key" to "sk_live_a_wrong_one")
        var done = false
        // The same state objects are reused across both attempts, so the second attempt sees the
        // changed key.
        suspend fun connect() {
            connectPageGo(true, BoxConnectors.guides.getValue("stripe").asks, this, working, problem, values, "stripe") { done = true }
            withTimeout(10_000) { while (working.value || !done && problem.value == null) delay(20) }
        }
        connect()
        // The refusal uses the stripe-specific wording of key-refused, and done stays false.
        assertEquals(BoxConnectors.words("key-refused", "stripe"), problem.value)
        assertFalse(done)
        values["key"] = "sk_live_the_right_one"
        // problem must be cleared, or the wait loop in connect would stop at once on the old
        // refusal.
        problem.value = null
        connect()
        assertTrue(done)
        val got = assertIs<BoxConnectors.Answer.Got<*>>(BoxConnectors.overview()).value as BoxConnectors.Overview
        assertTrue(got.services.first { it.kind == "stripe" }.connected)
    }

    @Test
    fun `a tool without one-click connect opens its connect page`() {
        PageStack.clear()
        // No server runs here. connectTool for stripe pushes exactly one page, whose back label is
        // "Connectors".
        connectTool(ixterio, "stripe") {}
        assertEquals(1, PageStack.pages.size)
        assertEquals("Connectors", PageStack.pages.last().back)
        PageStack.clear()
    }

    @Test
    fun `a connect link opens the page of the tool it names`() = Stand("hub.mjs", 18617, hub).use {
        House.save("http://127.0.0.1:18617/", key)
        PageStack.clear()
        // pending is set before the page is composed. ConnectorsPage opens the named tool's page
        // and then clears pending.
        ConnectLink.pending = "stripe"
        Screen { ConnectorsPage(ixterio) }.use { s -> s.waitFor("the tool's connect page") { PageStack.pages.isNotEmpty() } }
        assertEquals(1, PageStack.pages.size)
        assertNull(ConnectLink.pending)
        PageStack.clear()
    }
}
