/*
 * Renders the store screen's three panels from BoxStore data: a product table, order lists and a
 * customer table. Products and orders first build summary figures as Fig values passed to Figures,
 * then a StoreCard holding one header row of Head cells and data rows separated by Rule. Each
 * header cell uses the same fixed sdp width or weight as the cell below it, so a width changed in
 * one place must be changed in the other. The orders panel falls back to noOrdersYet as its card
 * content when no orders are loaded. The customer table shows order counts only once ordersState
 * holds a value.
 */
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
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState

/**
 * Holds composable lambdas stored as vals; in storeProducts the Int argument is ignored.
 */
object ComposableSingletonsBoxStoreKt {
    /**
     * Only published products count as live; low keeps live products with stock of 5 or fewer,
     * treating null stock as Int.MAX_VALUE so untracked products never qualify, sorted ascending;
     * for example, live stocks 3, null, 7, 0 give low of [0, 3].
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
                    // Any product that is not published counts as hidden; when every hidden
                    // product is a draft, the draft count is worded through tally, otherwise only
                    // the bare number is shown.
                    hidden == 0 -> "every product is showing"
                    drafts == hidden -> tally(drafts, "draft", "drafts") + " not showing"
                    else -> "$hidden not showing"
                },
            ),
            Fig(
                "Running low",
                low.size.toString(),
                when {
                    // The untracked check comes first, so when no live product has a stock count
                    // the figure shows 0 with "stock not tracked" rather than "none at 5 or
                    // fewer"; the tone turns Look.bad only when something is low.
                    !tracked -> "stock not tracked"
                    low.isEmpty() -> "none at 5 or fewer"
                    else -> "5 or fewer left"
                },
                if (low.isEmpty()) null else Look.bad,
            ),
        )
        if (prices.isNotEmpty()) {
            // The Prices figure is added only when some live product has a price; for example,
            // prices 5.0 and 12.0 give money(5.0) with "up to " money(12.0), while a single
            // distinct price reads "every product".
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
            // When fewer products are loaded than p.count reports, the note reads like "50 of
            // 1,200"; otherwise it is the loaded size alone.
            p.products.size.toString()
        }
        Figures(figs)
        StoreCard(
            "Every product",
            PanelSection.Products.railIcon,
            if (p.products.isEmpty()) null else "$shown \u00b7 " + (if (low.isEmpty()) "newest first" else "running low first"),
        ) {
            // An empty product list shows only this message, and the card note above is null in
            // that case.
            if (p.products.isEmpty()) {
                T("Your store has no products yet.", Look.inter(13.5f), Look.ink3)
            } else {
                Column {
                    // Header widths 84, 120 and 84 match the Options, Stock and Price cells in
                    // each row, and weight(1f) gives the Product column whatever space remains.
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(24f))) {
                        Head("Product", Modifier.weight(1f))
                        Head("Options", Modifier.width(sdp(84f)))
                        Head("Stock", Modifier.width(sdp(120f)))
                        Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) {
                            Head("Price")
                        }
                    }
                    // rows lists low products first and then every other product, including
                    // unpublished ones, with Rule drawn only between rows and never before the
                    // first.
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
                                // Published products get no marker, drafts get "Draft", and any
                                // other status gets "Not showing".
                                when {
                                    product.status == "draft" -> DotWord("Draft")
                                    product.status != "published" -> DotWord("Not showing")
                                }
                            }
                            // A null variant count leaves the cell empty, 0 reads "none", 1 is
                            // singular, and larger counts read like "3 options".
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
                                // Stock bands: null is "not tracked", zero or negative is "Out of
                                // stock" in Look.bad, 1 to 5 reads like "4 left" in Look.warn, and
                                // anything larger is grouped, as in "1,234 in stock".
                                when {
                                    n == null -> T("not tracked", Look.inter(13f), Look.ink3, maxLines = 1)
                                    n <= 0 -> DotWord("Out of stock", Look.bad)
                                    n <= 5 -> DotWord("$n left", Look.warn)
                                    else -> T("%,d".format(n) + " in stock", Look.inter(13f), Look.ink2, maxLines = 1)
                                }
                            }
                            // A missing price reads "No price" in the faint ink; tabular figures
                            // keep digits aligned down the column, and softWrap false keeps the
                            // amount on one line.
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

    /**
     * Card content used by ordersPanel when no orders are loaded.
     */
    val noOrdersYet: @Composable ColumnScope.() -> Unit = {
        T("No orders yet.", Look.inter(13.5f), Look.ink3)
    }
}

/**
 * Every order lands in exactly one of waiting (oldest first) or rest (newest first); orders whose
 * date BoxStore.date cannot read are left out of the 30-day figure and of the oldest and first
 * dates, and the 30-day window is measured from the current clock at composition.
 */
internal val ordersPanel: @Composable (BoxStore.Orders, Int) -> Unit = { o, _ ->
    val sold = o.orders.filter { BoxStore.sold(it) }
    val month = sold.filter { BoxStore.date(it.at)?.isAfter(ZonedDateTime.now().minusDays(30)) == true }
    val waiting = o.orders.filter { BoxStore.waiting(it) }.sortedWith(oldestFirst)
    val rest = o.orders.filter { !BoxStore.waiting(it) }.sortedWith(newestFirst)

    val unanswered = waiting.size

    val oldest = waiting.mapNotNull { BoxStore.date(it.at) }.minOrNull()
    val first = o.orders.mapNotNull { BoxStore.date(it.at) }.minOrNull()

    val spend = month.sumOf { it.total ?: 0.0 }
    Figures(listOf(
        Fig(label = "Last 30 days",
            value = BoxStore.money(spend, o.orders.firstOrNull()?.currency),
            context = tally(month.size, "order", "orders")),
        Fig(label = "To send",
            value = unanswered.toString(),
            context = oldest?.let { waited(it) } ?: "every order has gone out",
            tone = when {
                // The To send figure has no tone when nothing waits, Look.bad when late reports
                // the oldest waiting date, and Look.warn otherwise; the 30-day spend counts null
                // totals as 0 and takes its currency from the first loaded order.
                waiting.isEmpty() -> null
                late(oldest) -> Look.bad
                else -> Look.warn
            }),
        Fig(label = "All time",
            value = "%,d".format(o.count),
            // "since" only when every order is loaded, so the earliest date is the real first one.
            context = if (o.orders.size >= o.count && first != null)
                (if (o.count == 1) "order" else "orders") +
                    " since ${first.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))}"
            else if (o.count == 1) "order" else "orders"),
    ))
    if (o.orders.isEmpty()) {
        // With no orders loaded the card shows only noOrdersYet, although the figures above are
        // still drawn from o.count.
        StoreCard("Orders", PanelSection.Orders.railIcon, content = ComposableSingletonsBoxStoreKt.noOrdersYet)
    } else {
        // The title and note follow the waiting list: with orders waiting the note reads like "3 ·
        // oldest first", otherwise the card simply lists the latest orders.
        StoreCard(
            if (waiting.isNotEmpty()) "Waiting to be sent first" else "Latest orders",
            PanelSection.Orders.railIcon,
            note = if (waiting.isEmpty()) "newest first" else "${waiting.size} · oldest first",
        ) {
            Column {
                // The column heads, once, for the two lists under them.
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(24f)), verticalAlignment = Alignment.Top) {
                    // The column heads are drawn once and sit above both the waiting rows and the
                    // latest rows.
                    Head("Order", Modifier.width(sdp(52f)))
                    Head("Customer", Modifier.weight(1f))
                    Head("Placed", Modifier.width(sdp(70f)))
                    Head("Items", Modifier.width(sdp(56f)))
                    Head("Status", Modifier.width(sdp(96f)))
                    Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) { Head("Total") }
                }
                // Waiting orders are drawn first, with Rule only between them.
                waiting.forEachIndexed { i, w -> if (i > 0) Rule(); OrderRow(w) }
                if (rest.isNotEmpty()) {
                    // The "Latest orders" subheading appears only when both lists have rows; when
                    // nothing waits, the card title already says which list is shown.
                    if (waiting.isNotEmpty()) {
                        Row(Modifier.padding(top = sdp(26f), bottom = sdp(6f)), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                            T("Latest orders", style = Look.inter(15f, W.Bold, tracking = -0.1f), color = Look.ink)
                            T("newest first", style = Look.inter(12.5f), color = Look.ink3)
                        }
                    }
                    // The remaining orders follow in newest-first order, with their own separators
                    // starting afresh.
                    rest.forEachIndexed { i, w -> if (i > 0) Rule(); OrderRow(w) }
                }
            }
        }
    }
}

// Store-card content for the BoxStore screen.
// Draws the customer table: a header row, then one row per customer with
// its avatar, name, email, join date, account status and order count.
@Composable
internal fun ColumnScope.storeCardContent(
    c: BoxStore.Customers,
    counts: Map<String, Int>,
    ordersState: MutableState<BoxStore.Orders?>,
    complete: Boolean,
) = if (c.customers.isEmpty()) {
    // With no customers the content is this single line and no header row is drawn.
    T(
        "No customers yet.",
        style = Look.inter(13.5f),
        color = Look.ink3,
    )
} else {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(24f)),
            verticalAlignment = Alignment.Top,
        ) {
            // These four widths match the cells in each customer row below, and the Customer
            // column takes the remaining space.
            Head("Customer", Modifier.weight(1f))
            Head("Joined", Modifier.width(sdp(76f)))
            Head("Account", Modifier.width(sdp(110f)))
            Head("Orders", Modifier.width(sdp(76f)))
        }
        c.customers.forEachIndexed { i, p ->
            if (i > 0) Rule()
            // n stays null until ordersState holds a value, so the Orders column is blank while
            // orders are not yet known.
            val n = if (ordersState.value != null) BoxStore.orderCount(p, counts) else null
            Row(
                modifier = Modifier.padding(vertical = sdp(9f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(24f)),
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                ) {
                    // A 34-unit circle in the rule colour holds the customer's initials.
                    Box(
                        modifier = Modifier
                            .size(sdp(34f))
                            .background(Look.rule, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        T(
                            initials(p),
                            style = Look.inter(12f, W.Semibold),
                            color = Look.ink2,
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                        // The shown name falls back from name to email to "A customer"; the email
                        // appears as a second line only when a name exists, so it is never printed
                        // twice.
                        val name = p.name ?: p.email ?: "A customer"
                        T(
                            name,
                            style = Look.inter(14f, W.Semibold),
                            color = Look.ink,
                        )
                        if (p.name != null) {
                            p.email?.let {
                                T(
                                    it,
                                    style = Look.inter(12.5f),
                                    color = Look.ink3,
                                )
                            }
                        }
                    }
                }
                T(
                    day(p.since),
                    modifier = Modifier.width(sdp(76f)),
                    style = Look.inter(13f),
                    color = Look.ink2,
                    maxLines = 1,
                )
                // Only an account value of exactly true reads "Has an account"; both false and
                // null read "Guest" in the fainter ink.
                T(
                    if (p.account == true) "Has an account" else "Guest",
                    modifier = Modifier.width(sdp(110f)),
                    style = Look.inter(13f),
                    color = if (p.account == true) Look.ink2 else Look.ink3,
                    maxLines = 1,
                )
                Box(modifier = Modifier.width(sdp(76f)), contentAlignment = Alignment.TopStart) {
                    // Two or more orders show in semibold Look.good, one order in plain ink, and
                    // zero reads "No orders" only when complete is true; otherwise the cell stays
                    // empty.
                    if (n != null && n > 1) {
                        T(
                            "$n orders",
                            style = Look.inter(13f, W.Semibold),
                            color = Look.good,
                            maxLines = 1,
                        )
                    } else if (n == 1) {
                        T(
                            "1 order",
                            style = Look.inter(13f),
                            color = Look.ink2,
                            maxLines = 1,
                        )
                    } else if (n == 0 && complete) {
                        T(
                            "No orders",
                            style = Look.inter(13f),
                            color = Look.ink3,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
