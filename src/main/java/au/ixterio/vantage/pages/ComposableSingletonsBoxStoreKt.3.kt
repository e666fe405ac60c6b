package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Store-card content for the BoxStore screen.
// Draws the customer table: a header row, then one row per customer with
// its avatar, name, email, join date, account status and order count.
@Composable
private fun ColumnScope.storeCardContent(
    c: BoxStore.Customers,
    counts: Map<BoxStore.Customer, Int>,
    ordersState: MutableState<BoxStore.Orders>,
    complete: Boolean,
) = if (c.customers.isEmpty()) {
    // An empty list shows this message instead of a header-only table.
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
            // These widths must match the row cells below (weight 1 for the customer block, then
            // 76, 110 and 76) or the headings drift from their columns.
            Head("Customer", Modifier.weight(1f))
            Head("Joined", Modifier.width(sdp(76f)))
            Head("Account", Modifier.width(sdp(110f)))
            Head("Orders", Modifier.width(sdp(76f)))
        }
        c.customers.forEachIndexed { i, p ->
            if (i > 0) Rule()
            // The order cell stays blank until ordersState holds a value, so customers never look
            // orderless before orders have loaded.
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
                        // Falls back to the email, then a fixed label, so every row has a title.
                        val name = p.name ?: p.email ?: "A customer"
                        T(
                            name,
                            style = Look.inter(14f, W.Semibold),
                            color = Look.ink,
                        )
                        // Email goes under the name only when a name exists; otherwise the email
                        // is already the title line and would appear twice.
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
                // A null account flag counts as a guest.
                T(
                    if (p.account == true) "Has an account" else "Guest",
                    modifier = Modifier.width(sdp(110f)),
                    style = Look.inter(13f),
                    color = if (p.account == true) Look.ink2 else Look.ink3,
                    maxLines = 1,
                )
                Box(modifier = Modifier.width(sdp(76f)), contentAlignment = Alignment.TopStart) {
                    // Two or more orders are drawn bold in the good colour so repeat customers
                    // stand out from single orders.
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
                        // Zero shows "No orders" only once complete is true; before that a zero
                        // count leaves the cell empty. Any other count (null or negative) also
                        // draws nothing.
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
