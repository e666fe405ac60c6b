package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.pages.BoxCustomersPage
import au.ixterio.vantage.pages.BoxHomePage
import au.ixterio.vantage.pages.BoxOrdersPage
import au.ixterio.vantage.pages.BoxProductsPage
import au.ixterio.vantage.pages.BoxRefusedCover
import au.ixterio.vantage.pages.CafeHomePage
import au.ixterio.vantage.pages.CalendarPage
import au.ixterio.vantage.pages.CallsPage
import au.ixterio.vantage.pages.CardsPage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.ConnectorsPage
import au.ixterio.vantage.pages.InboxPage
import au.ixterio.vantage.pages.JobPage
import au.ixterio.vantage.pages.KitchenPage
import au.ixterio.vantage.pages.PaymentsPage
import au.ixterio.vantage.pages.SettingsPage
import au.ixterio.vantage.pages.TablesPage
import au.ixterio.vantage.theme.Look

/**
 * A Box business in its working shape: the rail beside the current section's
 * page, with the arrival splash and the refused cover drawn over them.
 */
@Composable
private fun BoxBusiness(b: Business, signInAgain: () -> Unit) {
    // Start the Box watch once for as long as this screen is composed.
    LaunchedEffect(Unit) { BoxWatch.start(this) }
    // No business pinned — pin this one.
    LaunchedEffect(Nav.business, Nav.entering) { if (Nav.business == null && Nav.entering == null) Nav.land(b) }
    Nav.paint()
    // Box children stack in order: the rail and page first, then the splash, then the cover on
    // top.
    Box(Modifier.fillMaxSize().background(Look.paper)) {
        // Until a business is pinned, no rail or page is drawn. On the first frame that happens
        // before the effect above lands b, but the splash and the cover below still draw.
        Nav.business?.let { cur ->
            Row(Modifier.fillMaxSize()) {
                BRail(cur)
                // Read once so the key and the page choice below always agree on the same section.
                val sec = Nav.section
                // Weight 1 gives the page all the width the rail leaves.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Keyed on the business and section so each page keeps
                    // its own state.
                    key(cur.id, sec) {
                        // The flag is true only for the Home section.
                        PagesHost(sec == PanelSection.Home) {
                            // Sections without their own case fall to the else branch and show
                            // ComingPage.
                            when (sec) {
                                // Cafes get their own home page.
                                PanelSection.Home -> if (cur.isCafe()) CafeHomePage(cur) else BoxHomePage(cur)
                                PanelSection.Calls -> CallsPage(cur)
                                PanelSection.Inbox -> InboxPage(cur)
                                // Settings alone also gets the sign-in-again callback.
                                PanelSection.Settings -> SettingsPage(cur, signInAgain = signInAgain)
                                PanelSection.Kitchen -> KitchenPage(cur)
                                PanelSection.Tables -> TablesPage(cur)
                                PanelSection.Products -> BoxProductsPage(cur)
                                PanelSection.Orders -> BoxOrdersPage(cur)
                                PanelSection.Customers -> BoxCustomersPage(cur)
                                PanelSection.Calendar -> CalendarPage(cur)
                                PanelSection.Payments -> PaymentsPage(cur)
                                PanelSection.Cards -> CardsPage(cur)
                                // These sections share the per-section jobs page.
                                PanelSection.Sales, PanelSection.Accounting,
                                PanelSection.Staff,
                                PanelSection.Marketing, PanelSection.Ads,
                                -> JobPage(cur, sec.raw)
                                PanelSection.Connectors -> ConnectorsPage(cur)
                                else -> ComingPage(cur, sec)
                            }
                        }
                    }
                }
            }
        }
        // Arrival splash while a business is being entered: it lands the
        // business once settled and clears the entering state when it ends.
        Nav.entering?.let { into ->
            Splash(into, onSettled = { Nav.land(into) }, onEnding = { Nav.entering = null })
        }
        // The refused cover is drawn last, over the rest of the screen.
        BoxRefusedCover(Nav.business ?: b, signInAgain = signInAgain)
    }
}
