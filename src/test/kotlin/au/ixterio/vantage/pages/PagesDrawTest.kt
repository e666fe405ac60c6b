/*
 * Composes settings pages into an off-screen Screen and draws them; the first four tests assert
 * nothing, so they pass as long as composing and drawing finish. draw opens a 1280 by 900 Screen,
 * draws two frames and closes it through use. The last test hosts each section in PagesHost,
 * presses the button that pushes its page onto the shared PageStack, and draws that page.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.PagesHost
import au.ixterio.vantage.shell.Screen
import androidx.compose.runtime.Composable
import au.ixterio.vantage.model.Business
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** The settings area's pages draw off-screen, as the window would show them. */
class PagesDrawTest {
    private val ixterio = Business("ixterio", "IxteRio", "")

    private fun draw(content: @Composable () -> Unit) {
        Screen(1280, 900, content).use { s ->
            // Two frames: the first composes, the second draws what the effects set.
            s.draw()
            s.draw()
        }
    }

    @Test
    fun `a tool's connect page draws its steps and fields`() = draw { ConnectPage("shopify") {} }

    @Test
    fun `a connected tool's page draws`() = draw {
        ToolPage(ixterio, BoxConnectors.Service("xero", "Xero", true, health = "ok")) {}
    }

    @Test
    fun `the quote page draws`() = draw { QuotePage(ixterio) }

    @Test
    fun `a job page draws while it asks the box`() = draw { JobPage(ixterio, "sales") }

    @Test
    fun `pages opened from their sections draw inside the page frame`() = Stand("evaluator.mjs", 20150, "{}").use {
        // Each section drawn as the window does, its page pushed by its own button.
        fun opens(button: String, section: @Composable () -> Unit) = Screen(1280, 900) { PagesHost(false, section) }.use { s ->
            PageStack.clear()
            s.press(button, exact = false)
            // The stack was cleared just before the press, so a count of one means this button
            // pushed exactly one page.
            assertEquals(1, PageStack.pages.size)
            s.draw()
            // Cleared again so no page outlives its section into the next one or lasts past the
            // test.
            PageStack.clear()
        }
        opens("Add or manage calendars") { CalendarPage(ixterio) }
        QuoteStore.picked.clear()
        // runBlocking waits for price() to return, so QuoteStore is settled, with no picks, before
        // the quote section and its button are drawn.
        runBlocking { QuoteStore.price() }
        opens("1 to check") { QuotePage(ixterio) }
        opens("Speakers") { AgentsPage(ixterio) }
        opens("Phone settings") { CallsPage(ixterio) }
    }
}
