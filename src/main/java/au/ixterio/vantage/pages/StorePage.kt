package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.sdp

/**
 * The store: its orders, products and customers, read from the box, one at a time. The pill at the
 * top left swaps between them; each view reads afresh when it is shown.
 */
@Composable
fun StorePage(b: Business) {
    val shown = remember { mutableStateOf(PanelSection.Orders) }
    Box(Modifier.fillMaxSize()) {
        key(shown.value) {
            when (shown.value) {
                PanelSection.Products -> BoxProductsPage(b)
                PanelSection.Customers -> BoxCustomersPage(b)
                else -> BoxOrdersPage(b)
            }
        }
        Row(
            Modifier.align(Alignment.TopStart).padding(start = 28.dp, top = sdp(14f)),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(PanelSection.Orders, PanelSection.Products, PanelSection.Customers).forEach { sec ->
                MiniPill(sec.title, sec.railIcon, shown.value == sec) { shown.value = sec }
            }
        }
    }
}
