package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

object ComposableSingletonsBoxStoreKt {
    /**
     * Only published products count as on sale. Low stock means a published product with a tracked
     * stock of 5 or fewer; untracked stock is read as Int.MAX_VALUE, so it is never low. Low items
     * are ordered fewest first.
     */
    val storeProducts: @Composable (BoxStore.Products, Int) -> Unit = { p, _ ->
        val live = p.products.filter { it.status == "published" }
        val tracked = live.any { it.stock != null }
        val low = live.filter { (it.stock ?: Int.MAX_VALUE) <= 5 }.sortedBy { it.stock }
        val hidden = p.products.size - live.size
        val drafts = p.products.count { it.status == "draft" }
        val prices = live.mapNotNull { it.price }
        val lowIds = low.map { it.id }.toSet()
        // Products running low come first, then everything else in the given order.
        val rows = low + p.products.filter { it.id !in lowIds }
        val figs = mutableListOf(
            Fig(
                "On sale",
                "%,d".format(live.size),
                when {
                    hidden == 0 -> "every product is showing"
                    // Drafts are never published, so drafts never exceed hidden; equality means
                    // every hidden product is a draft, e.g. 3 hidden, all drafts, gives "3 drafts
                    // not showing".
                    drafts == hidden -> tally(drafts, "draft", "drafts") + " not showing"
                    else -> "$hidden not showing"
                },
            ),
            Fig(
                "Running low",
                low.size.toString(),
                when {
                    // Checked before low.isEmpty() because with no tracked stock low is always
                    // empty, and "none at 5 or fewer" would then be misleading.
                    !tracked -> "stock not tracked"
                    low.isEmpty() -> "none at 5 or fewer"
                    else -> "5 or fewer left"
                },
                if (low.isEmpty()) null else Look.bad,
            ),
        )
        if (prices.isNotEmpty()) {
            // Added only when some published product has a price, since min() and max() throw on
            // an empty list.
            figs.add(
                Fig(
                    "Prices",
                    BoxStore.money(prices.min()),
                    if (prices.min() == prices.max()) "every product" else "up to " + BoxStore.money(prices.max()),
                )
            )
        }
        val shown = if (p.products.size < p.count) {
            "${p.products.size} of ${"%,d".format(p.count)}"
        } else {
            // Reached when every product counted has been loaded; otherwise the subtitle reads
            // like "12 of 1,234".
            p.products.size.toString()
        }
        Figures(figs)
        StoreCard(
            "Every product",
            PanelSection.Products.railIcon,
            if (p.products.isEmpty()) null else "$shown \u00b7 " + (if (low.isEmpty()) "newest first" else "running low first"),
        ) {
            if (p.products.isEmpty()) {
                T("Your store has no products yet.", Look.inter(13.5f), Look.ink3)
            } else {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(24f))) {
                        Head("Product", Modifier.weight(1f))
                        Head("Options", Modifier.width(sdp(84f)))
                        Head("Stock", Modifier.width(sdp(120f)))
                        Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) {
                            Head("Price")
                        }
                    }
                    // Low rows hold only published products, so a draft with little stock stays in
                    // its given place. A rule goes between rows, never above the first.
                    rows.forEachIndexed { index, product ->
                        if (index > 0) Rule()
                        Row(
                            Modifier.padding(vertical = sdp(8f)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(24f)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Thumb(product.image, 36f)
                                T(product.title, Look.inter(14f, W.Semibold), Look.ink, Modifier.weight(1f))
                                // Published products get no badge, since the when has no else.
                                when {
                                    product.status == "draft" -> DotWord("Draft")
                                    product.status != "published" -> DotWord("Not showing")
                                }
                            }
                            T(
                                product.variants?.let { v ->
                                    when (v) {
                                        0 -> "none"
                                        1 -> "1 option"
                                        else -> "$v options"
                                    }
                                } ?: "",
                                Look.inter(13f),
                                Look.ink2,
                                Modifier.width(sdp(84f)),
                                1,
                            )
                            Box(Modifier.width(sdp(120f))) {
                                val n = product.stock
                                // Zero or negative stock reads as out of stock; this branch must
                                // stay before n <= 5.
                                when {
                                    n == null -> T("not tracked", Look.inter(13f), Look.ink3, maxLines = 1)
                                    n <= 0 -> DotWord("Out of stock", Look.bad)
                                    n <= 5 -> DotWord("$n left", Look.warn)
                                    else -> T("%,d".format(n) + " in stock", Look.inter(13f), Look.ink2, maxLines = 1)
                                }
                            }
                            // Same width and end alignment as the Price header so the prices line
                            // up under it.
                            Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) {
                                T(
                                    product.price?.let { v -> BoxStore.money(v) } ?: "No price",
                                    Look.inter(14f, W.Semibold, tabular = true),
                                    if (product.price == null) Look.ink3 else Look.ink,
                                    maxLines = 1,
                                    softWrap = false,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    val noOrdersYet: @Composable ColumnScope.() -> Unit = {
        T("No orders yet.", Look.inter(13.5f), Look.ink3)
    }
}
