/*
 * Tests the systems page against a Pulse data Stand on port 14477: SystemsPageLoad run as a
 * function, SystemsPage composed after Pulse is loaded, and reloadMachines reading the one host.
 * Addresses.pulse is shared, so each test points it at the Stand and putPulseBack restores it
 * afterwards. The data lists one service on the Stand's own port, which answers, and one on port
 * 9, which does not, so each test sees one of each.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Service
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/** The systems page's checks against a Pulse stand-in. */
class SystemsTest {
    // Where the test run points at Pulse; a test that points elsewhere puts it back.
    private val pulseAt = Addresses.pulse
    @AfterTest fun putPulseBack() { Addresses.pulse = pulseAt }

    // Every read of Pulse's snapshot answers, so its reload goes through.
    private val pulse = """{
      "api/today": {}, "api/money": {}, "api/stats": {}, "api/progress": {"recent": [], "projects": []},
      "api/state": {"projects": []}, "api/clients": {"clients": []},
      "api/systems": {"services": [
        {"host": "127.0.0.1:14477", "label": "Pulse", "state": "up", "url": "http://127.0.0.1:14477/"},
        {"host": "127.0.0.1:9", "label": "Old site", "state": "down", "url": "http://127.0.0.1:9/"}]},
      "api/hosts": {"hosts": [{"id": "studio", "label": "Studio", "note": "the desk"}]},
      "api/host": {"id": "studio", "ok": true, "platform": "linux", "uptime_s": 7200,
        "cpu": {"total": 12, "cores": [10, 14], "count": 2, "load5": 0.5},
        "memory": {"total": 8000000000, "used": 2000000000, "pct": 25},
        "disks": [{"mount": "/", "used": 50000000000, "total": 100000000000, "pct": 50}]}
    }"""

    @Test fun `check again asks Pulse, then every service from here, then the tools`() = runBlocking<Unit> {
        Stand("data.mjs", 14477, pulse).use {
            Addresses.pulse = "http://127.0.0.1:14477/"
            val b = Business("ixterio", "IxteRio", "")
            // Maps a host to whether it answered from this machine and an Int set only when it
            // did; the page states are passed in so the test can read them after the load.
            val fromHere = mutableStateMapOf<String, Pair<Boolean, Int?>>()
            val tools = mutableStateOf<List<BoxConnectors.Service>?>(null)
            val toolsNote = mutableStateOf<String?>(null)
            val checking = mutableStateOf(true)
            val services = listOf(Service("127.0.0.1:14477", "Pulse", "up", "http://127.0.0.1:14477/"),
                Service("127.0.0.1:9", "Old site", "down", "http://127.0.0.1:9/"))
            // SystemsPageLoad returns a function taking a scope; inside coroutineScope the test
            // goes on only when its work is done.
            coroutineScope { SystemsPageLoad(services, fromHere, b, tools, toolsNote, checking)(this) }
            assertFalse(checking.value)
            assertEquals(true, fromHere["127.0.0.1:14477"]?.first)
            assertNotNull(fromHere["127.0.0.1:14477"]?.second)
            // The port 9 host did not answer, so it has false and no number.
            assertEquals(false to null, fromHere["127.0.0.1:9"])
            // Pulse.services is reloaded from the Stand, in the data's order.
            assertEquals(listOf("127.0.0.1:14477", "127.0.0.1:9"), Pulse.services?.map { it.host })
            // Without a house or a box to ask, the tools are not listed and the page says why.
            assertNull(tools.value)
            assertNotNull(toolsNote.value)
        }
    }

    @Test fun `from the window each service shows how it answered here`() {
        Stand("data.mjs", 14477, pulse).use {
            Addresses.pulse = "http://127.0.0.1:14477/"
            val b = Business("ixterio", "IxteRio", "")
            // Pulse is watched and loaded before composing so the page has services and hosts to
            // show.
            runBlocking { Pulse.watch(b, this); Pulse.load() }
            Screen { SystemsPage(b) }.use { s ->
                s.waitForText("from here in")
                s.waitForText("not answering here")
                s.waitForText("Studio")
            }
        }
    }

    @Test fun `machines are asked one by one and read`() = runBlocking<Unit> {
        Stand("data.mjs", 14477, pulse).use {
            Addresses.pulse = "http://127.0.0.1:14477/"
            val checking = mutableStateOf(true)
            // reloadMachines asks each host listed by api/hosts, here only studio, and sets
            // checking false when done.
            reloadMachines(checking)
            assertFalse(checking.value)
            assertNull(Machines.trouble)
            val m = Machines.list.single()
            assertEquals("studio", m.id)
            assertTrue(m.reporting)
            // memPct comes from the memory pct of 25 in the data.
            assertEquals(25.0, m.memPct)
        }
    }
}
