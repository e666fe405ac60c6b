/*
 * Builds the Box products and orders pages, each passing StoreLoader its business, a title, three
 * labels, a label-and-icon pair, a load lambda that calls BoxStore, and a trailing Panel.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection

// Box Products.
@Composable fun BoxProductsPage(b: Business) = StoreLoader(
    b, "Products",
    listOf("On sale", "Running low", "Prices"),
    "Every product" to PanelSection.Products.railIcon,
    load = { BoxStore.products() },
) {
    // The products panel carries only a small note on staleness.
    Panel(heading = "Your products", tag = "Box") {
        Text("Numbers from the last few minutes, so they may lag behind what Box is holding.",
            fontSize = 11.sp, color = museMid, lineHeight = 1.6f)
    }
}

// Box Orders.
@Composable fun BoxOrdersPage(b: Business) = StoreLoader(
    b, "Orders",
    listOf("Last 30 days", "To send", "All time"),
    "Waiting to be sent first" to PanelSection.Orders.railIcon,
    load = { BoxStore.orders() },
) {
    // Unlike the products panel, this one sets flush to true and has an empty body.
    Panel(heading = "Recent orders", tag = "All 3 types", flush = true) {}
}
