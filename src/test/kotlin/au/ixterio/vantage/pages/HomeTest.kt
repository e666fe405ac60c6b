/*
 * Tests the single sentence HomeData builds from Pulse, whose figures come from a local data
 * server seeded by pulse. pulse gives every endpoint Pulse reads empty data and puts only the
 * given clients under api/clients. Both tests use the same port one after the other, and use
 * closes each server before the next test starts.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class HomeTest {
    private fun pulse(clients: String) = """{"api/today":{},"api/money":{},"api/stats":{"series":[]},"api/progress":{"projects":[]},
        "api/clients":{"clients":[$clients]},"api/state":{"projects":[]},"api/systems":{"services":[]}}"""

    @Test
    fun `Home says in one sentence who is waiting for a quote`() = runBlocking {
        Stand("data.mjs", 14477, pulse("""{"id":1,"company":"Acme Plumbing","status":"lead","business":"ixterio"}""")).use {
            // Watching Home's business loads it once; the load after reads this test's figures.
            coroutineScope { Pulse.watch(Business.ixterio, this) }
            Pulse.load()
            // A single client with lead status is named in the sentence as a new lead.
            assertEquals("Acme Plumbing is a new lead.", HomeData(Business.ixterio).sentence)
        }
    }

    @Test
    fun `with nothing to do Home says so`() = runBlocking {
        Stand("data.mjs", 14477, pulse("")).use {
            // Watching Home's business loads it once; the load after reads this test's figures.
            coroutineScope { Pulse.watch(Business.ixterio, this) }
            Pulse.load()
            // With an empty client list and no other figures, the sentence says that nothing is
            // waiting.
            assertEquals("Nothing needs you right now.", HomeData(Business.ixterio).sentence)
        }
    }
}
