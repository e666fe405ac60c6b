package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import au.ixterio.vantage.model.Business
import kotlin.test.Test

/** The settings area's pages draw off-screen, as the window would show them. */
class PagesDrawTest {
    private val ixterio = Business("ixterio", "IxteRio", "")

    private fun draw(content: @Composable () -> Unit) {
        val scene = ImageComposeScene(1280, 900, Density(1f), content = content)
        try {
            // Two frames: the first composes, the second draws what the effects set.
            scene.render(0)
            scene.render(100_000_000)
        } finally {
            scene.close()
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
