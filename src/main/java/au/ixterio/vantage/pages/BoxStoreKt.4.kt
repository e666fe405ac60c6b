package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BBars
import au.ixterio.vantage.ui.BCount
import au.ixterio.vantage.ui.BFigure
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BMonogram
import au.ixterio.vantage.ui.BNeedRow
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.CountUp
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.S
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun HomeReady(o: BoxStore.Orders, p: BoxStore.Products, customers: BoxStore.Answer<BoxStore.Customers>, readAt: Long?) {
    val live = o.orders.filter { BoxStore.sold(it) }
    val todayDate = LocalDate.now()
    // An order whose date fails to parse is never counted as today.
    val today = live.filter { BoxStore.date(it.at)?.toLocalDate() == todayDate }
    // This is a rolling 7 days back from now, not the calendar week from Monday shown below.
    // Orders with unparseable dates are left out.
    val week = live.filter { BoxStore.date(it.at)?.isAfter(ZonedDateTime.now().minusDays(7)) == true }
    val waiting = o.orders.filter { BoxStore.waiting(it) }.sortedWith(oldestFirst)
    val oldest = waiting.mapNotNull { BoxStore.date(it.at) }.minOrNull()
    val onSale = p.products.filter { it.status == "published" }
    val tracked = onSale.any { it.stock != null }
    // A product with no stock figure maps to Int.MAX_VALUE, so untracked products never count as
    // low. The threshold is inclusive: stock 5 is low and 6 is not. Stock 0 or below sorts first
    // and shows as sold out.
    val low = onSale.filter { (it.stock ?: Int.MAX_VALUE) <= 5 }.sortedBy { it.stock ?: 0 }
    // All totals on this page are shown in the first order's currency. It is null when there are
    // no orders.
    val cur = o.orders.firstOrNull()?.currency
    val last = today.mapNotNull { BoxStore.date(it.at) }.maxOrNull()

    PageSentence(
        homeSentence(waiting, low, today, onSale.size, cur),
        36f, 820f,
        Modifier.padding(top = sdp(30f))
    )

    // The day at a glance: four figures side by side.
    Row(
        Modifier.padding(top = sdp(40f), end = sdp(40f)).fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Orders with no total add nothing to the sums.
        val total = today.sumOf { it.total ?: 0.0 }
        BFigure(
            "Today", BoxStore.money(total, cur),
            last?.let { "${tally(today.size, "order", "orders")}, the last at ${it.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase(Locale.ROOT)}" }
                ?: "no orders yet today"
        )
        BFigure(
            "Last 7 days", BoxStore.money(week.sumOf { it.total ?: 0.0 }, cur),
            tally(week.size, "order", "orders")
        )
        BFigure(
            "To send", waiting.size.toString(),
            oldest?.let { waited(it) } ?: "every order has gone out",
            if (waiting.isEmpty()) null else if (late(oldest)) Look.bad else Look.warn
        )
        BFigure(
            "Running low", low.size.toString(),
            if (!tracked) "stock not tracked" else if (low.isEmpty()) "stock is fine" else "5 or fewer left",
            if (low.isEmpty()) null else Look.bad
        )
    }
    BHairline(Modifier.padding(top = sdp(34f)))

    Row(Modifier.padding(top = sdp(30f)), horizontalArrangement = Arrangement.spacedBy(sdp(56f)), verticalAlignment = Alignment.Top) {
        // What needs you: up to three orders to send, then the lowest product in stock.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BSectionTitle("Needs you", Modifier.padding(bottom = sdp(12f)))
            val shown = waiting.take(3)
            if (shown.isEmpty() && low.isEmpty()) T("Nothing needs you.", Look.inter(15f), Look.ink3, Modifier.heightIn(min = sdp(66f)))
            shown.forEachIndexed { i, w ->
                if (i > 0) BHairline()
                val late = late(BoxStore.date(w.at))
                BNeedRow(
                    if (late) Look.bad else Look.warn,
                    "${w.number?.let { "Order #$it" } ?: "An order"} for ${w.customer ?: "a customer"}",
                    listOfNotNull("Waiting since ${day(w.at)}", w.items?.let { "${if (it == 1) "1 item" else "$it items"}" }, BoxStore.money(w.total ?: 0.0, w.currency)).joinToString(" · ")
                ) {
                    // Only the first row carries the button, so the section has one action. It
                    // offers the full count once more than three orders wait.
                    if (i == 0) BPrimary(if (waiting.size > 3) "See all ${waiting.size}" else "See orders", onClick = remember { { Nav.go(PanelSection.Orders) } })
                }
            }
            low.firstOrNull()?.let { pr ->
                if (shown.isNotEmpty()) BHairline()
                // Entries in low always have a stock figure. Zero or negative stock reads as sold
                // out.
                val n = pr.stock ?: 0
                BNeedRow(
                    if (n <= 0) Look.bad else Look.warn,
                    if (n <= 0) "${pr.title} is sold out" else "${pr.title} has $n left",
                    if (low.size > 1) "and ${low.size - 1} more running low" else ""
                ) {
                    // This row gets the primary button only when no order rows above already have
                    // one.
                    if (shown.isEmpty()) BPrimary("See products", onClick = remember { { Nav.go(PanelSection.Products) } })
                    else BQuiet("Products", onClick = remember { { Nav.go(PanelSection.Products) } })
                }
            }

            // This week, day by day from Monday.
            val monday = todayDate.minusDays((todayDate.dayOfWeek.value - 1).toLong())
            val days = (0..6).map { monday.plusDays(it.toLong()) }
            val perDay = days.map { d -> live.filter { BoxStore.date(it.at)?.toLocalDate() == d }.sumOf { it.total ?: 0.0 } }
            // An unparsed date becomes LocalDate.MIN so it never counts as on or after Monday.
            val weekOrders = live.count { (BoxStore.date(it.at)?.toLocalDate() ?: LocalDate.MIN) >= monday }
            BSectionTitle("This week", Modifier.padding(top = sdp(34f)))
            Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(36f)), verticalAlignment = Alignment.Bottom) {
                // The highlighted bar is today's index in days, for example 2 on a Wednesday.
                BBars(
                    values = perDay,
                    labels = listOf("M", "T", "W", "T", "F", "S", "S"),
                    active = days.indexOf(todayDate).takeIf { it >= 0 } ?: 6,
                    modifier = Modifier.width(sdp(330f))
                )
                Column(Modifier.padding(bottom = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.Start) {
                    CountUp(BoxStore.money(perDay.sum(), cur), Look.inter(28f, W.Black), Look.ink)
                    T("${tally(weekOrders, "order", "orders")} since Monday", Look.inter(13f), Look.ink3)
                }
            }
        }

        // Customers, the latest orders, and the box status below them.
        Column(Modifier.width(sdp(380f)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BSectionTitle("Customers")
            when (val a = customers) {
                is BoxStore.Answer.Got -> {
                    // Entries with an empty key are skipped. A key counts as having come back when
                    // it has more than one order.
                    val came = BoxStore.orderCounts(o.orders).entries.count { it.key.isNotEmpty() && it.value > 1 }
                    // This counts customers whose since date parses and falls within the last 30
                    // days.
                    val newish = a.value.customers.count { BoxStore.date(it.since)?.isAfter(ZonedDateTime.now().minusDays(30)) == true }
                    Row(Modifier.padding(top = sdp(14f), bottom = sdp(16f)), horizontalArrangement = Arrangement.spacedBy(sdp(34f)), verticalAlignment = Alignment.Top) {
                        // Digits are grouped by the default locale, for example 12345 becomes
                        // "12,345" in English.
                        BCount(java.lang.String.format("%,d", a.value.count), "customers")
                        BCount(newish.toString(), "new")
                        BCount(came.toString(), "came back")
                    }
                }
                else -> {}
            }

            val newest = o.orders.sortedWith(newestFirst).take(4)
            newest.forEachIndexed { i, w ->
                if (i > 0) BHairline()
                // Only the status word from progress is used here.
                val (word, _) = progress(w)
                Row(Modifier.height(sdp(56f)), horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                    BMonogram(w.customer ?: "?")
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f)), horizontalAlignment = Alignment.Start) {
                        T(w.customer ?: "A customer", Look.inter(14.5f, W.Medium), Look.ink, lines = 1)
                        T(listOfNotNull(w.number?.let { "Order #$it" }, day(w.at)).joinToString(" · "), Look.inter(12.5f), Look.ink3, lines = 1)
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                        T(BoxStore.money(w.total ?: 0.0, w.currency), Look.inter(14f, W.Semibold, mono = true), Look.ink, lines = 1, softWrap = false)
                        // Only a waiting order that is already late gets the warn tint.
                        T(word, Look.inter(12.5f), if (word == "To send" && late(BoxStore.date(w.at))) Look.warn else Look.ink3)
                    }
                }
            }

            // Whether the box answers, and its agents once the box is found.
            val ok = BoxWatch.state == BoxWatch.State.Fine
            Row(Modifier.padding(top = sdp(26f)), horizontalArrangement = Arrangement.spacedBy(sdp(9f)), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(sdp(7f)).background(if (ok) Look.good else Look.bad, CircleShape))
                T(if (ok) "Box online" else "Box not answering", Look.inter(14f, W.Medium), Look.ink)
                // Only whether readAt is set matters, and its value is not shown.
                readAt?.let { T("· checked just now", Look.inter(13.5f), Look.ink3) }
            }
            val found = BoxWatch.found
            // When no box has been found, the list is empty and the "Your box" section is hidden.
            val agents = found?.sources?.filter { it.kind == "agent" }.orEmpty()
            if (agents.isNotEmpty()) {
                BSectionTitle("Your box", Modifier.padding(top = sdp(34f), bottom = sdp(6f)))
                agents.forEachIndexed { i, a ->
                    if (i > 0) BHairline()
                    Row(Modifier.height(sdp(42f)), horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(sdp(14f))) {
                            SF(if (a.on) "checkmark" else "circle", 11f * S, if (a.on) Look.liveInk else Look.ink3)
                        }
                        T(a.name, Look.inter(14f), Look.ink2, Modifier.weight(1f), lines = 1)
                        T(if (a.on) "On" else "Not on yet", Look.inter(13f), Look.ink3)
                    }
                }
            }
        }
    }
}

// Orders by date: oldest first, and newest first.


private val oldestFirst = compareBy<BoxStore.Order> { BoxStore.date(it.at) }

/**
 * An order whose date doesn't parse compares as null. Kotlin sorts nulls first, so such orders
 * lead oldestFirst and trail newestFirst.
 */
private val newestFirst = compareByDescending<BoxStore.Order> { BoxStore.date(it.at) }
