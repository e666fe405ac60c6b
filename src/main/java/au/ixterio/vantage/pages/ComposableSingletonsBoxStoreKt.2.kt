package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Waiting and the rest split the loaded orders with no overlap, so each order is listed once.
 * Spend counts only sold orders from the last 30 days, with a missing total as 0, and uses the
 * first order's currency.
 */
private val ordersPanel: @Composable (BoxStore.Orders, Int) -> Unit = { o, _ ->
    val sold = o.orders.filter { BoxStore.sold(it) }
    val month = sold.filter { BoxStore.date(it.at)?.isAfter(ZonedDateTime.now().minusDays(30)) == true }
    val waiting = o.orders.filter { BoxStore.waiting(it) }.sortedWith(oldestFirst)
    val rest = o.orders.filter { !BoxStore.waiting(it) }.sortedWith(newestFirst)

    val unanswered = waiting.size

    val oldest = waiting.mapNotNull { BoxStore.date(it.at) }.minOrNull()
    val first = o.orders.mapNotNull { BoxStore.date(it.at) }.minOrNull()

    val spend = month.sumOf { it.total ?: 0.0 }
    Figures(listOf(
        Fig(kind = "Last 30 days",
            figure = BoxStore.money(spend, o.orders.firstOrNull()?.currency),
            note = tally(month.size, "order", "orders")),
        Fig(kind = "To send",
            figure = unanswered.toString(),
            note = oldest?.let { waited(it) } ?: "every order has gone out",
            tone = when {
                // Nothing to send gets no tone, so the figure is not flagged.
                waiting.isEmpty() -> null
                // The tone follows the oldest waiting order, since its wait is the longest.
                late(oldest) -> Look.bad
                else -> Look.warn
            }),
        Fig(kind = "All time",
            figure = "%,d".format(o.count),
            // "since" only when every order is loaded, so the earliest date is the real first one.
            note = if (o.orders.size >= o.count && first != null)
                (if (o.count == 1) "order" else "orders") +
                    " since ${first.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))}"
            else if (o.count == 1) "order" else "orders"),
    ))
    if (o.orders.isEmpty()) {
        // With no orders there are no column heads and no second list.
        StoreCard("Orders", PanelSection.Orders.railIcon) { emptyOrdersContent() }
    } else {
        StoreCard(
            if (waiting.isNotEmpty()) "Waiting to be sent first" else "Latest orders",
            PanelSection.Orders.railIcon,
            note = if (waiting.isEmpty()) "newest first" else "${waiting.size} · oldest first",
        ) {
            Column {
                // The column heads, once, for the two lists under them.
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(24f)), verticalAlignment = Alignment.Top) {
                    Head("Order", Modifier.width(sdp(52f)))
                    Head("Customer", Modifier.weight(1f))
                    Head("Placed", Modifier.width(sdp(70f)))
                    Head("Items", Modifier.width(sdp(56f)))
                    Head("Status", Modifier.width(sdp(96f)))
                    Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) { Head("Total") }
                }
                // A rule goes only between rows, never above the first.
                waiting.forEachIndexed { i, w -> if (i > 0) Rule(); OrderRow(w) }
                if (rest.isNotEmpty()) {
                    // The second heading appears only under a waiting list. Otherwise the card
                    // title already reads "Latest orders".
                    if (waiting.isNotEmpty()) {
                        Row(Modifier.padding(top = sdp(26f), bottom = sdp(6f)), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                            T("Latest orders", style = Look.inter(15f, W.Bold, tracking = -0.1f), color = Look.ink)
                            T("newest first", style = Look.inter(12.5f), color = Look.ink3)
                        }
                    }
                    // The index restarts here, so there is no rule between the heading or column
                    // heads and the first row.
                    rest.forEachIndexed { i, w -> if (i > 0) Rule(); OrderRow(w) }
                }
            }
        }
    }
}
