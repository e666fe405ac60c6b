/*
 * Checks search in layers: SQuery parsing alone, SearchIndex scoring and kind filtering, the panel
 * composed against a Pulse data Stand, and how openHit routes a hit. Addresses.pulse, SearchPanel
 * and Nav are shared across tests, so the window test points Pulse at its own port and
 * putPulseBack restores the address after every test. Tests that open a client clear
 * SearchPanel.openClient at their end.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Screen
import au.ixterio.vantage.shell.Nav
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The search panel's reading of a query, its scoring, and where a hit opens. */
class SearchTest {
    // Where the test run points at Pulse; a test that points elsewhere puts it back.
    private val pulseAt = Addresses.pulse
    /**
     * Runs after every test, whether or not it changed the address.
     */
    @AfterTest fun putPulseBack() { Addresses.pulse = pulseAt }

    @Test fun `a query is read into kinds, a sender, an amount limit and the words left`() {
        // "invoices" becomes the Invoice kind, "from acme" the sender, "over 500" the minimum
        // amount, and only "website" is left as a term.
        val q = SQuery("invoices from acme over 500 website")
        assertEquals(setOf(SKind.Invoice), q.kinds)
        assertEquals("acme", q.from)
        assertEquals(500.0, q.minAmount)
        assertEquals(listOf("website"), q.terms)
    }

    @Test fun `a title hit outranks a detail hit, and a filter keeps its kind only`() {
        val now = Instant.now()
        SearchIndex.add(SRecord("t1", SKind.Note, "Other", "the zebra project", now, open = SOpen.Text))
        SearchIndex.add(SRecord("t2", SKind.Note, "Zebra plans", "", now, open = SOpen.Text))
        SearchIndex.add(SRecord("t3", SKind.Client, "Zebra Ltd", "client", now, open = SOpen.Client(3)))
        // SearchIndex is shared, so other records may come back too; only this test's ids, all
        // starting with t, are compared.
        val all = SearchIndex.search(SQuery("zebra")).map { it.id }
        // Both titled records outrank the one with zebra only in its detail.
        assertEquals(listOf("t3", "t2", "t1"), all.filter { it.startsWith("t") })
        // The word "notes" limits the kinds to notes, dropping the client record.
        assertEquals(listOf("t2", "t1"), SearchIndex.search(SQuery("notes zebra")).map { it.id }.filter { it.startsWith("t") })
    }

    @Test fun `from the window a typed question finds a client's note and opens the client`() {
        Stand("data.mjs", 14477, """{"api/today": {}, "api/progress": {"recent": []},
            "api/clients": {"clients": [{"id": 1, "name": "Ann Lee", "company": "Acme", "status": "lead", "business": "ixterio",
              "facts": [{"id": 5, "kind": "note", "text": "Wants a quote for the website", "ts": 1765000000000}], "money": []}]}}""").use {
            Addresses.pulse = "http://127.0.0.1:14477/"
            SearchPanel.open = true
            Screen { BSearchPanel(Business("ixterio", "IxteRio", "")) }.use { s ->
                s.waitFor("the index to be read") { SearchIndex.loadedAt != null && !SearchIndex.loading }
                s.type(0, "website")
                s.waitForText("Note on Acme")
                s.press("Note on Acme", exact = false)
            }
            // Pressing the note hit opens the client the note belongs to, id 1, moves to Clients
            // and closes the panel.
            assertEquals(1, SearchPanel.openClient)
            assertEquals(PanelSection.Clients, Nav.section)
            assertFalse(SearchPanel.open)
            SearchPanel.openClient = null
        }
    }

    @Test fun `a client hit opens the client on the clients page and closes the panel`() {
        val shown = mutableStateOf<SRecord?>(null)
        SearchPanel.open = true
        // A client hit sets openClient to its id, moves to Clients and closes the panel.
        openHit(SRecord("client4", SKind.Client, "Acme", "", null, open = SOpen.Client(4)), shown)
        assertEquals(4, SearchPanel.openClient)
        assertEquals(PanelSection.Clients, Nav.section)
        assertFalse(SearchPanel.open)
        val note = SRecord("jot1", SKind.Jot, "Call back", "Jot · Call back", null, open = SOpen.Text)
        // A text hit is put in `shown`; opening the same one again clears it.
        openHit(note, shown)
        assertEquals(note, shown.value)
        openHit(note, shown)
        assertNull(shown.value)
        SearchPanel.openClient = null
    }
}
