package au.ixterio.vantage

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.SearchPanel
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.AppSettings
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent as AwtKey
import androidx.compose.ui.input.key.KeyEvent
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The window's keyboard shortcuts, pressed as keys. */
class ShortcutTest {
    private val source = object : Component() {}

    private fun press(code: Int, ctrl: Boolean = false, shift: Boolean = false): Boolean {
        val mods = (if (ctrl) InputEvent.CTRL_DOWN_MASK else 0) or (if (shift) InputEvent.SHIFT_DOWN_MASK else 0)
        return shortcut(KeyEvent(AwtKey(source, AwtKey.KEY_PRESSED, 0L, mods, code, AwtKey.CHAR_UNDEFINED)))
    }

    @AfterTest
    fun lobby() { SearchPanel.open = false; Nav.lobby() }

    @Test
    fun ctrlDigitsOpenTheBusinessSectionsInOrder() {
        Nav.land(Business.ixterio)
        assertTrue(press(AwtKey.VK_2, ctrl = true))
        assertEquals(Business.ixterio.sections[1], Nav.section)
        // A digit past the rail is still taken, and changes nothing.
        assertTrue(press(AwtKey.VK_9, ctrl = true))
        assertEquals(Business.ixterio.sections.getOrNull(8) ?: Business.ixterio.sections[1], Nav.section)
        Nav.lobby()
        assertFalse(press(AwtKey.VK_2, ctrl = true), "in the lobby a digit passes on")
    }

    @Test
    fun ctrlCommaOpensSettings() {
        assertTrue(press(AwtKey.VK_COMMA, ctrl = true))
        assertTrue(Nav.settingsFromLobby, "over the lobby")
        Nav.land(Business.personal)
        assertTrue(press(AwtKey.VK_COMMA, ctrl = true))
        assertEquals(PanelSection.Settings, Nav.section)
    }

    @Test
    fun ctrlKTogglesSearchOnIxterioAndLeavesOtherwise() {
        Nav.land(Business.ixterio)
        assertTrue(press(AwtKey.VK_K, ctrl = true))
        assertTrue(SearchPanel.open)
        assertFalse(press(AwtKey.VK_COMMA, ctrl = true), "with search open only K gets through")
        assertTrue(press(AwtKey.VK_K, ctrl = true))
        assertFalse(SearchPanel.open)
        Nav.land(Business.personal)
        assertTrue(press(AwtKey.VK_K, ctrl = true))
        assertNull(Nav.business, "back to the lobby")
    }

    @Test
    fun escapeClosesTheTopPage() {
        PageStack.push("Back") {}
        PageStack.push("Back") {}
        assertTrue(press(AwtKey.VK_ESCAPE))
        assertEquals(1, PageStack.pages.size)
        assertTrue(press(AwtKey.VK_ESCAPE))
        assertFalse(press(AwtKey.VK_ESCAPE), "nothing left to close")
    }

    @Test
    fun ctrlShiftSFlipsTheSidebarAndSavesIt() {
        AppSettings.sidebar = "wide"
        assertTrue(press(AwtKey.VK_S, ctrl = true, shift = true))
        assertEquals("folded", AppSettings.sidebar)
        assertTrue("folded" in au.ixterio.vantage.net.Files.dir.resolve("settings.json").readText())
        assertTrue(press(AwtKey.VK_S, ctrl = true, shift = true))
        assertEquals("wide", AppSettings.sidebar)
    }
}
