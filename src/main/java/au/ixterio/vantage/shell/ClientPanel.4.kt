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
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.CafeHomePage
import au.ixterio.vantage.pages.CafeOrderPage
import au.ixterio.vantage.pages.CalendarPage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.JobPage
import au.ixterio.vantage.pages.KitchenPage
import au.ixterio.vantage.pages.TablesPage
import au.ixterio.vantage.theme.Look

/** The cafe page with its rail beside the page for the current section. */
@Composable fun CafePreviewShell() {
    Nav.paint()
    // With no business open the shell draws nothing.
    val open = Nav.business ?: return

    // VANTAGE_START=cafe-order opens the cafe order page on start.
    LaunchedEffect(Unit) { if (System.getenv("VANTAGE_START") == "cafe-order") PageStack.push("Payments") { CafeOrderPage(open, "#1050") } }

    Box(Modifier.fillMaxSize().background(Look.paper)) {
        Row(Modifier.fillMaxSize()) {
            BRail(open)
            val sec = Nav.section
            // The page takes all the width the rail leaves.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Keying on both the business id and the section drops the page and its remembered
                // state when either changes, so nothing carries over between sections or
                // businesses.
                key(open.id, sec) {
                    PagesHost(sec == PanelSection.Home) {
                        when (sec) {
                            PanelSection.Home -> CafeHomePage(open)
                            PanelSection.Kitchen -> KitchenPage(open)
                            PanelSection.Tables -> TablesPage(open)
                            PanelSection.Calendar -> CalendarPage(open)
                            // Payments has no page of its own; it goes through JobPage with the
                            // section's raw value.
                            PanelSection.Payments -> JobPage(open, sec.raw)
                            else -> ComingPage(open, sec)
                        }
                    }
                }
            }
        }
    }
}
