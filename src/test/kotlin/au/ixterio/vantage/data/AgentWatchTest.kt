/*
 * Starts a hub server with agents and rooms for two businesses, connects to it, and checks the
 * per-business counts and asks that AgentWatch.check() builds. These counts live in AgentWatch and
 * outlast a test, so the reset after each test runs a check against an empty hub and signs out.
 */
package au.ixterio.vantage.data

import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.House
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class AgentWatchTest {
    private val hub = """
        {"key": "hub-key",
         "byBusiness": {
           "ixterio": {"agents": {
             "agents": [{"id": "digiboss", "name": "DigiBoss"}, {"id": "digiledger", "name": "DigiLedger"}],
             "rooms": [
               {"id": "direct-digiboss", "title": "DigiBoss", "unread": 3, "askingTitle": "Send the March invoice?", "askingTs": 2000, "askingBy": "digiboss", "topicTitle": "Invoices"},
               {"id": "direct-digiledger", "title": "DigiLedger", "unread": 1, "waitingTitle": "Waiting on your receipts", "waitingTs": 1500},
               {"id": "group", "title": "War room", "unread": 0}
             ]}},
           "personal": {"agents": {"agents": [], "rooms": []}}
         }}
    """.trimIndent()

    /** Nothing waits anywhere again, so tests after this one start from a quiet hub. */
    @AfterTest
    fun leave() = runBlocking {
        Stand("hub.mjs", 18791, """{"key": "hub-key", "agents": {"agents": [], "rooms": []}}""").use { AgentWatch.check() }
        House.signOut()
    }

    @Test
    fun eachBusinessShowsWhatWaitsAndWhatIsUnread() = runBlocking {
        Stand("hub.mjs", 18791, hub).use {
            // connect must give null when the hub accepts the key.
            assertNull(AgentsApi.connect("http://127.0.0.1:18791/", "hub-key"))
            AgentWatch.check()
            // waiting counts the asking room and the room waiting on receipts, giving 2; unread
            // adds 3, 1 and 0 to give 4.
            assertEquals(2, AgentWatch.waiting["ixterio"])
            assertEquals(4, AgentWatch.unread["ixterio"])
            assertEquals(0, AgentWatch.waiting["personal"])
            // Only the room with an asking title becomes an Ask; the room that only waits gives
            // none.
            val ask = AgentWatch.asks["ixterio"]!!.single()
            assertEquals(Ask("direct-digiboss", "digiboss", "DigiBoss", "Invoices", "Send the March invoice?", 2000.0), ask)
        }
        // A hub that can't be reached leaves the last counts.
        AgentWatch.check()
        assertEquals(2, AgentWatch.waiting["ixterio"])
    }
}
