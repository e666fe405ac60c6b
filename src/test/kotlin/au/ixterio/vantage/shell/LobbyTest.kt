package au.ixterio.vantage.shell

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Failure
import au.ixterio.vantage.net.House
import au.ixterio.vantage.pages.SearchPanel
import au.ixterio.vantage.shortcut
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The house hub connected with its access key, then the lobby and a business's rail. */
@OptIn(InternalComposeUiApi::class)
class LobbyTest {
    private val key = "a-long-access-key-0001"
    private val hub = """{"key":"$key","businesses":{"businesses":[]},"byBusiness":{"ixterio":{
        "phone":{"settings":{"ownerName":"kim lee"}},
        "agents":{"agents":[],"rooms":[{"id":"r1","title":"Quotes","waitingTitle":"Approve the Harbour quote","unread":3}]}}}}"""

    @BeforeTest
    fun start() {
        Nav.entering = null
        Nav.lobby()
    }

    @AfterTest
    fun end() {
        House.signOut()
        Nav.lobby()
        AppSettings.sidebar = "auto"
        Businesses.resetOrder()
    }

    @Test
    fun theHubTakesOnlyItsOwnKeyThenTheLobbyOpensABusinessWithItsRail() {
        Stand("hub.mjs", 10010, hub).use {
            runBlocking {
                assertIs<Failure.Refused>(AgentsApi.connect("http://127.0.0.1:10010/", "not-the-key-not-the-key"))
                assertFalse(House.on)
                assertIs<Failure.Unreachable>(AgentsApi.connect("http://127.0.0.1:10011/", key))
                assertNull(AgentsApi.connect("http://127.0.0.1:10010/", key))
            }
            assertTrue(House.on)
            // An agent waits on the owner in IxteRio.
            runBlocking { AgentWatch.check() }

            Screen { ControlPanel() }.use { s ->
                // The greeting with the owner's first name, and the summary line.
                s.waitForText(", Kim.")
                assertTrue(s.shows("Two businesses."), "the count; the screen says ${s.words()}")
                assertTrue(s.shows("Nothing tracked today"), "a card's facts")
                assertTrue(s.shows("One thing needs you, in IxteRio."), "the summary line; the screen says ${s.words()}")
                assertTrue(s.shows("1 needs you"), "the card's pill")

                // The card's order: to the end and back.
                Businesses.moveToEnd("ixterio")
                assertEquals(listOf("personal", "ixterio"), Businesses.all.map { it.id })
                Businesses.resetOrder()

                s.press("IxteRio", exact = false)
                s.waitFor("IxteRio to open") { Nav.business?.id == "ixterio" && Nav.entering == null }

                // Every section on the rail reaches its page.
                AppSettings.sidebar = "wide"
                val biz = Nav.business!!
                for (sec in biz.sections) {
                    s.press(sec.railName(biz))
                    assertEquals(sec, Nav.section)
                }
                s.press("Client boxes")
                s.waitForText("Client boxes stays on your Mac for now")
                s.press("Settings")
                assertEquals(PanelSection.Settings, Nav.section)

                // The search panel's toggle, on the rail and on Ctrl+K.
                s.press("Search")
                assertTrue(SearchPanel.open)
                assertTrue(shortcut(keyDown(Key.K, ctrl = true)))
                assertFalse(SearchPanel.open)

                // A page over the section, and Escape takes it away again.
                PageStack.push("Note") { T("A page over the section", Look.inter(14f), Look.ink) }
                s.waitForText("A page over the section")
                assertTrue(shortcut(keyDown(Key.Escape)))
                s.draw()
                assertFalse(s.shows("A page over the section"))

                // Folded, the rail keeps its icons but drops the names; Ctrl+Shift+S widens it again.
                s.press("Fold the rail")
                assertEquals("folded", AppSettings.sidebar)
                assertFalse(railWide)
                s.draw()
                assertFalse(s.shows("Client boxes"))
                assertTrue(shortcut(keyDown(Key.S, ctrl = true, shift = true)))
                assertEquals("wide", AppSettings.sidebar)
                s.draw()
                assertTrue(s.shows("Client boxes"))
            }
        }
    }

    @Test
    fun anAutoRailFollowsTheWindowsWidth() {
        AppSettings.sidebar = "auto"
        Nav.windowWidth = 900f
        assertFalse(railWide)
        Nav.windowWidth = 1400f
        assertTrue(railWide)
        AppSettings.sidebar = "folded"
        assertFalse(railWide)
        AppSettings.sidebar = "wide"
        Nav.windowWidth = 700f
        assertTrue(railWide)
    }

    /** A key pressed in the window, as the window hands it to its shortcuts. */
    @OptIn(InternalComposeUiApi::class)
    private fun keyDown(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
        KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)
}
