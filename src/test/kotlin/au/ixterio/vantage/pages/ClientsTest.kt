/*
 * Checks the clients page's open, status change and archive steps, and the drawn page, against a
 * data script seeded with one lead client and an answer for every snapshot read. For each test the
 * Pulse address is pointed at the script's port and then put back. The state holders passed to
 * each step are the page's own: the open client's id, its details, a status message, and a pair
 * whose second part is a flag.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The clients page's work against a Pulse stand-in. */
class ClientsTest {
    // Where the test run points at Pulse; a test that points elsewhere puts it back.
    private val pulseAt = Addresses.pulse
    @AfterTest fun putPulseBack() { Addresses.pulse = pulseAt }

    private val biz = Business("ixterio", "IxteRio", "")
    // Every read of Pulse's snapshot answers, so its reload after each change goes through.
    private val pulse = """{"api/today": {}, "api/money": {}, "api/stats": {}, "api/progress": {"recent": [], "projects": []}, "api/state": {"projects": []},
        "api/clients": {"clients": [
        {"id": 1, "name": "Ann Lee", "company": "Acme", "status": "lead", "business": "ixterio",
         "facts": [{"id": 5, "kind": "note", "text": "Wants a quote", "ts": 1767225600000}],
         "money": [{"id": 9, "name": "Website", "amount": 1200, "due_ts": 1767225600000}]}]}}"""

    /**
     * For api/clients the array sits under clients, while other keys such as the archived list
     * hold the array itself; a missing key gives an empty list.
     */
    private fun clients(stand: Stand, key: String = "api/clients") =
        Json.parseToJsonElement(stand.data()).jsonObject[key]?.let { if (key == "api/clients") it.jsonObject["clients"] else it }?.jsonArray.orEmpty()

    @Test fun `a client opens, and a new status goes to Pulse and comes back`() = runBlocking<Unit> {
        Stand("data.mjs", 14477, pulse).use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            val pk = mutableStateOf<Int?>(null); val dj = mutableStateOf<JsonObject?>(null)
            val sa = mutableStateOf(""); val bi = mutableStateOf("" to false)
            // coroutineScope waits for every job openClient launches before the checks run.
            coroutineScope { openClient(this, pk, dj, sa, bi, biz, 1) }
            assertEquals(1, pk.value)
            assertEquals("Acme", dj.value.str("company"))
            assertEquals(false, bi.value.second)
            // ClientPatchAndOpen builds an action that is then invoked with the scope; an empty
            // message means no error, and the new status shows both in the open details and in the
            // script's stored clients.
            coroutineScope { ClientPatchAndOpen(1, "active", this, pk, dj, sa, bi, biz)(this) }
            assertEquals("", sa.value)
            assertEquals("active", dj.value.str("status"))
            assertEquals("active", (clients(st).single() as JsonObject).str("status"))
        }
    }

    @Test fun `from the window a client opens and is made active`() {
        Stand("data.mjs", 14477, pulse).use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            // Pulse is watched for this business and loaded before the page is drawn, so the
            // client list is already there.
            runBlocking { Pulse.watch(biz, this); Pulse.load() }
            Screen { ClientsPage(biz) }.use { s ->
                s.waitForText("Acme")
                s.press("Acme", exact = false)
                s.waitForText("Wants a quote")
                s.press("Active")
                s.waitFor("Pulse to hold the new status") { (clients(st).single() as JsonObject).str("status") == "active" }
            }
        }
    }

    @Test fun `archiving a client takes it off the list and closes it`() = runBlocking<Unit> {
        Stand("data.mjs", 14477, pulse).use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            val pk = mutableStateOf<Int?>(1); val dj = mutableStateOf<JsonObject?>(JsonObject(emptyMap()))
            val sa = mutableStateOf("")
            // Archiving closes the client, clearing its id and details, and moves it from the
            // active list to the archived one.
            coroutineScope { ClientArchive(1, pk, dj, sa)(this) }
            assertEquals("", sa.value)
            assertNull(pk.value)
            assertNull(dj.value)
            assertTrue(clients(st).isEmpty())
            assertEquals(1, clients(st, "api/clients/archived").size)
        }
    }

    @Test fun `when Pulse cannot be reached the page says so and keeps the client open`() = runBlocking<Unit> {
        // Nothing answers at this address, so every call fails.
        Addresses.pulse = "http://127.0.0.1:9/"
        val pk = mutableStateOf<Int?>(1); val dj = mutableStateOf<JsonObject?>(JsonObject(emptyMap()))
        val sa = mutableStateOf("")
        coroutineScope { ClientArchive(1, pk, dj, sa)(this) }
        // A failed archive reports its error after a fixed prefix and keeps the client open.
        assertTrue(sa.value.startsWith("Pulse would not archive them: "))
        assertEquals(1, pk.value)
        val bi = mutableStateOf("" to false)
        coroutineScope { openClient(this, pk, dj, sa, bi, biz, 2) }
        // Opening another client against the same address replaces the message and clears the
        // details.
        assertEquals("Pulse did not open the client.", sa.value)
        assertNull(dj.value)
    }
}
