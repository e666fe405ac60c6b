package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.AgentsPage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.SettingsPage
import au.ixterio.vantage.theme.Look

@Composable
fun AgentsPreviewShell() {
    Nav.paint()
    // With no business selected nothing is drawn, not even the paper background.
    val biz = Nav.business ?: return
    Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxSize()) {
            BRail(biz)
            val section = Nav.section
            // The page takes whatever width the rail leaves.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Keying on business and section discards the page's remembered state when either
                // changes, so state never carries across businesses.
                key(biz.id, section) {
                    PagesHost(section == PanelSection.Agents) {
                        when (section) {
                            PanelSection.Agents -> AgentsPage(biz)
                            PanelSection.Settings -> SettingsPage(biz)
                            else -> ComingPage(biz, section)
                        }
                    }
                }
            }
        }
    }
}
