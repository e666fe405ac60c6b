package au.ixterio.vantage.pages

import au.ixterio.vantage.shell.Screen
import androidx.compose.runtime.Composable
import au.ixterio.vantage.model.Business
import kotlin.test.Test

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
}
