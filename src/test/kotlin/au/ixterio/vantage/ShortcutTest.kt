/*
 * Feeds key-down events to shortcut() and checks both whether it reports each key as taken and how
 * the shared navigation, search, page-stack and settings objects change. Those objects outlive a
 * single test, so each test starts from whatever the reset after the previous one left.
 */
package au.ixterio.vantage

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.SearchPanel
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.AppSettings
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The window's keyboard shortcuts, pressed as keys. */
@OptIn(InternalComposeUiApi::class)
class ShortcutTest {
    /**
     * Only KeyDown events are built, and the result is shortcut()'s own answer to whether it took
     * the key.
     */
    private fun press(key: Key, ctrl: Boolean = false, shift: Boolean = false): Boolean =
        shortcut(KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift))

    /**
     * Closing search and returning to the lobby after each test keeps one test's state from
     * reaching the next.
     */
    @AfterTest
    fun lobby() { SearchPanel.open = false; Nav.lobby() }

    @Test
    fun ctrlDigitsOpenTheBusinessSectionsInOrder() {
        Nav.land(Business.ixterio)
        assertTrue(press(Key.Two, ctrl = true))
        assertEquals(Business.ixterio.sections[1], Nav.section)
        // A digit past the rail is still taken, and changes nothing.
        assertTrue(press(Key.Nine, ctrl = true))
        // If the business has a ninth section, Ctrl+9 must open it; with fewer, say five,
        // getOrNull(8) is null and the section must still be the second one.
        assertEquals(Business.ixterio.sections.getOrNull(8) ?: Business.ixterio.sections[1], Nav.section)
        Nav.lobby()
        assertFalse(press(Key.Two, ctrl = true), "in the lobby a digit passes on")
    }

    @Test
    fun ctrlCommaOpensSettings() {
        assertTrue(press(Key.Comma, ctrl = true))
        assertTrue(Nav.settingsFromLobby, "over the lobby")
        Nav.land(Business.personal)
        assertTrue(press(Key.Comma, ctrl = true))
        assertEquals(PanelSection.Settings, Nav.section)
    }

    @Test
    fun ctrlKTogglesSearchOnIxterioAndLeavesOtherwise() {
        Nav.land(Business.ixterio)
        assertTrue(press(Key.K, ctrl = true))
        assertTrue(SearchPanel.open)
        assertFalse(press(Key.Comma, ctrl = true), "with search open only K gets through")
        assertTrue(press(Key.K, ctrl = true))
        assertFalse(SearchPanel.open)
        Nav.land(Business.personal)
        assertTrue(press(Key.K, ctrl = true))
        assertNull(Nav.business, "back to the lobby")
    }

    @Test
    fun escapeClosesTheTopPage() {
        PageStack.push("Back") {}
        PageStack.push("Back") {}
        assertTrue(press(Key.Escape))
        // Two pages are pushed, so one Escape leaves one; the second Escape empties the stack, and
        // the third is not taken.
        assertEquals(1, PageStack.pages.size)
        assertTrue(press(Key.Escape))
        assertFalse(press(Key.Escape), "nothing left to close")
    }

    @Test
    fun ctrlShiftSFlipsTheSidebarAndSavesIt() {
        AppSettings.sidebar = "wide"
        assertTrue(press(Key.S, ctrl = true, shift = true))
        assertEquals("folded", AppSettings.sidebar)
        // The flip is written to settings.json in the app's folder, not just held in memory.
        assertTrue("folded" in au.ixterio.vantage.net.Files.dir.resolve("settings.json").readText())
        assertTrue(press(Key.S, ctrl = true, shift = true))
        assertEquals("wide", AppSettings.sidebar)
        // Putting back auto and saving keeps the settings file from holding folded or wide after
        // this test.
        AppSettings.sidebar = "auto"
        AppSettings.save()
    }
}
