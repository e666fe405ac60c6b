package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.CloudCallsPage
import au.ixterio.vantage.pages.CloudHomePage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.SettingsPage
import au.ixterio.vantage.theme.Look

// Draws the business panel: the rail, the active section pages, and the
// splash for a business being entered.
@Composable
private fun CloudBusiness(b: Business) {
    // Land on b unless it is already open or another business is being entered.
    LaunchedEffect(Nav.business, Nav.entering) {
        // While a splash is up, landing is left to its onDone, so this waits.
        if (Nav.business?.id != b.id && Nav.entering == null) Nav.land(b)
    }
    Nav.paint()
    // The splash is drawn after the panel, so it sits on top of any open business.
    Box(Modifier.fillMaxSize().background(Look.paper)) {
        // The panel — drawn whenever the open business is this one.
        Nav.business?.takeIf { it.id == b.id }?.let { open ->
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                BRail(open)
                // Read once so the key and the when below see the same section.
                val sec = Nav.section
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Pages are keyed on business and section so switching starts fresh.
                    key(open.id, sec) {
                        // The flag is true only for Home and Calls.
                        PagesHost(sec == PanelSection.Home || sec == PanelSection.Calls) {
                            when (sec) {
                                PanelSection.Home -> CloudHomePage(open)
                                // Inbox shows the same calls page as Calls, but PagesHost gets
                                // false for it.
                                PanelSection.Calls, PanelSection.Inbox -> CloudCallsPage(open)
                                PanelSection.Settings -> SettingsPage(open)
                                else -> ComingPage(open, sec)
                            }
                        }
                    }
                }
            }
        }
        // Splash for a business being entered.
        Nav.entering?.let { ent ->
            Splash(ent, onDone = { Nav.land(ent) }, onBack = { Nav.entering = null })
        }
    }
}
