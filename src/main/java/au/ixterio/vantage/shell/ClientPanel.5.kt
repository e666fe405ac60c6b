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
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.CardsPage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.ConnectorsPage
import au.ixterio.vantage.pages.MoneyPage
import au.ixterio.vantage.pages.PaymentsPage
import au.ixterio.vantage.pages.SettingsPage
import au.ixterio.vantage.theme.Look

/**
 * Draws the business rail beside the page for the section that is open.
 * Draws nothing when no business is open.
 */
@Composable
fun MoneyPreviewShell() {
    Nav.paint()
    // Nav.paint() runs even when no business is open; only the layout below is skipped.
    val open = Nav.business ?: return
    Box(
        Modifier
            .fillMaxSize()
            .background(Look.paper)
    ) {
        Row(
            Modifier
                .fillMaxSize(), verticalAlignment = Alignment.Top) {
            // The rail comes first in the Row, so it sits on the leading edge.
            BRail(open)
            val sec = Nav.section
            // weight(1f) gives the page box all the width the rail leaves over.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Restart the page host whenever the business or section changes.
                key(open.id, sec) {
                    PagesHost(false) {
                        when (sec) {
                            PanelSection.Settings    -> SettingsPage(open)
                            PanelSection.Payments    -> PaymentsPage(open)
                            PanelSection.Cards       -> CardsPage(open)
                            PanelSection.Connectors  -> ConnectorsPage(open)
                            // Only the Money page gets its own Look.sheet backdrop; the other
                            // pages draw over the shell's Look.paper. Sections with no case here
                            // fall to ComingPage.
                            PanelSection.Money       -> Box(Modifier.fillMaxSize().background(Look.sheet)) { MoneyPage(open) }
                            else                     -> ComingPage(open, sec)
                        }
                    }
                }
            }
        }

    }
}
