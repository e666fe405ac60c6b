/*
 * Switches the store area between orders, products and customers. The choice sits in remembered
 * state, and the pills that change it are built here and handed to each view as its header
 * content.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.ui.MiniPill

/**
 * The store: its orders, products and customers, read from the box, one at a time. The pills in
 * the page's header swap between them; each view reads afresh when it is shown.
 */
@Composable
fun StorePage(b: Business) {
    val shown = remember { mutableStateOf(PanelSection.Orders) }
    val views: @Composable RowScope.() -> Unit = {
        listOf(PanelSection.Orders, PanelSection.Products, PanelSection.Customers).forEach { sec ->
            MiniPill(sec.title, sec.railIcon, shown.value == sec) { shown.value = sec }
        }
    }
    // Keying on the choice throws away the previous view and its remembered state on every switch,
    // so the new view starts from scratch.
    key(shown.value) {
        when (shown.value) {
            PanelSection.Products -> BoxProductsPage(b, views)
            PanelSection.Customers -> BoxCustomersPage(b, views)
            else -> BoxOrdersPage(b, views)
        }
    }
}
