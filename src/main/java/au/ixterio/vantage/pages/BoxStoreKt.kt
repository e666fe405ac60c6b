/*
 * Renders the store pages in Compose: a titled card wrapper, skeletons shown while reading, order
 * rows, the home dashboard and the form that connects a store. HomeReady works entirely from the
 * orders, products and customers answers it is given. It splits orders into sold ones (today,
 * rolling week, Monday-based week) and ones still to send (oldest first), and picks published
 * products with five or fewer in stock. It then lays out figures, a "Needs you" list, weekly bars,
 * customer counts, the newest orders and the box status read from BoxWatch. The connect form sends
 * its two fields and its button through connectStoreCardGo. That function guards against a second
 * run with the working flag, launches BoxStore.connect and then either clears the key and calls
 * connected, or shows the returned reason. The many small get/set pairs only read or write a
 * MutableState value.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.DotWord
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.remember
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.shell.Nav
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
import au.ixterio.vantage.ui.S
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min
import au.ixterio.vantage.ui.PillButton

// A surface card: a header row (optional icon, title, optional note and an
// optional tappable action on the right) above the caller's content.
@Composable
internal fun StoreCard(
  title: String,
  icon: String?,
  note: String? = null,
  action: Pair<String, () -> Unit>? = null,
  content: @Composable ColumnScope.() -> Unit,
) {
  // Outer column spaces the header row and the caller's content 14 apart, and also spaces any
  // items the content emits itself.
  Column(
    Modifier.fillMaxWidth().bSurface(16.dp).padding(sdp(20f)),
    verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      // A null icon emits nothing, so the title moves to the left edge with no gap left for it.
      if (icon != null) SF(icon, 13f * s, color = Look.ink3)
      T(title, Look.inter(15f, W.Bold, -0.1f), color = Look.ink, maxLines = 1)
      if (note != null) T(note, Look.inter(12.5f), color = Look.ink3, maxLines = 1)
      // The weighted spacer takes all leftover width, pushing the action to the right edge;
      // without it the action would sit right after the title or note.
      Spacer(Modifier.weight(1f))
      if (action != null) {
        // The label and its arrow form one tap target, because press is applied to the row that
        // holds both.
        Row(
          Modifier.press(onClick = action.second),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          T(action.first, Look.inter(12.5f, W.Semibold), color = Look.ink2)
          SF("arrow.right", 10f * s, color = Look.ink2)
        }
      }
    }
    // Content runs in ColumnScope, so callers can use Column-only modifiers such as weight and
    // align.
    content()
  }
}

// Placeholder skeleton shown while the store is being read.
@Composable internal fun Reading(labels: List<String>, card: Pair<String, String>) {
    // Skeleton of the whole page: a sentence, a card with one column per label, then a list card.
    Column(verticalArrangement = Arrangement.spacedBy(16f.sdp())) {
        Column(verticalArrangement = Arrangement.spacedBy(8f.sdp())) { PageSentence("Reading your store…") }
        // Each label gets an equal-width column with a tall bar for the figure and a short bar
        // under it.
        BCard(22f) { Row(horizontalArrangement = Arrangement.spacedBy(24f.sdp()), verticalAlignment = Alignment.Top) { labels.forEach { l -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9f.sdp())) { T(l, Look.inter(12.5f, W.Medium), Look.ink3); readingBar(110f, 34f); readingBar(80f, 10f) } } } }
        // Six placeholder rows with a Rule between them; text widths cycle through four values by
        // i % 4, so rows 0 to 5 get 150, 120, 170, 135, 150, 120.
        StoreCard(card.first, card.second) { repeat(6) { i -> if (i > 0) Rule(); Row(Modifier.padding(vertical = 9f.sdp()), horizontalArrangement = Arrangement.spacedBy(12f.sdp()), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(34f.sdp()).background(Look.rule, RoundedCornerShape(8.dp))); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6f.sdp())) { readingBar(listOf(150f, 120f, 170f, 135f)[i % 4], 11f); readingBar(90f, 9f) }; Box(Modifier.width(64f.sdp()), contentAlignment = Alignment.TopStart) { readingBar(64f, 11f) } } } }
    }
}

// One order row: number, customer, day, item count, status and total.
// Canceled or refunded orders are drawn in a quieter ink.
@Composable
internal fun OrderRow(o: BoxStore.Order) {
    // Destructures the label and colour pair from progress for the DotWord status.
    val (word, color) = progress(o)
    // Quiet when canceled or refunded; the customer then drops to ink2 and the total to ink3.
    val quiet = o.status == "canceled" || o.paid == "refunded"
    Row(Modifier.padding(vertical = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(24f)), verticalAlignment = Alignment.CenterVertically) {
        // Fixed widths keep the columns aligned across rows even when a value is blank, e.g. an
        // order with no number still reserves 52.
        T(o.number?.let { "#$it" } ?: "", Look.inter(13f, W.Semibold, tabular = true), Look.ink2, Modifier.width(sdp(52f)), maxLines = 1)
        T(o.customer ?: "A customer", Look.inter(14f, W.Semibold), if (quiet) Look.ink2 else Look.ink, Modifier.weight(1f))
        T(day(o.at), Look.inter(13f), Look.ink2, Modifier.width(sdp(70f)), maxLines = 1)
        // A count of 1 reads "1 item", any other count reads "N items", and a null count shows
        // nothing.
        T(o.items?.let { "${if (it == 1) "1 item" else "$it items"}" } ?: "", Look.inter(13f), Look.ink2, Modifier.width(sdp(56f)), maxLines = 1)
        Box(Modifier.width(sdp(96f)), contentAlignment = Alignment.TopStart) { DotWord(word, color) }
        Box(Modifier.width(sdp(84f)), contentAlignment = Alignment.CenterEnd) {
            // A missing total is formatted as 0.0 in the order's own currency.
            T(BoxStore.money(o.total ?: 0.0, o.currency), Look.inter(14f, W.Semibold, tabular = true), if (quiet) Look.ink3 else Look.ink, maxLines = 1, softWrap = false)
        }
    }
}

/**
 * Builds the home dashboard from already-read answers; customers may be null or unfinished, in
 * which case only its title shows.
 */
@Composable
internal fun HomeReady(o: BoxStore.Orders, p: BoxStore.Products, customers: BoxStore.Answer<BoxStore.Customers>?, readAt: Long?) {
    // Only orders that BoxStore.sold accepts feed the money figures and bars; the to-send list and
    // newest orders use all orders.
    val live = o.orders.filter { BoxStore.sold(it) }
    val todayDate = LocalDate.now()
    // Compares calendar dates in the timestamp's own zone; an order whose date does not parse
    // yields null and never matches.
    val today = live.filter { BoxStore.date(it.at)?.toLocalDate() == todayDate }
    // A rolling window of 7×24 hours back from now, unlike "This week" below, which starts on
    // Monday; the == true check drops unparseable dates.
    val week = live.filter { BoxStore.date(it.at)?.isAfter(ZonedDateTime.now().minusDays(7)) == true }
    // Sorted with oldestFirst so take(3) further down shows the orders that have waited longest.
    val waiting = o.orders.filter { BoxStore.waiting(it) }.sortedWith(oldestFirst)
    // Null when nothing is waiting or no waiting order has a parseable date.
    val oldest = waiting.mapNotNull { BoxStore.date(it.at) }.minOrNull()
    val onSale = p.products.filter { it.status == "published" }
    val tracked = onSale.any { it.stock != null }
    // Products with no stock value count as Int.MAX_VALUE and are never low; stock at or below 5,
    // zero or negative included, qualifies, sorted so the scarcest comes first.
    val low = onSale.filter { (it.stock ?: Int.MAX_VALUE) <= 5 }.sortedBy { it.stock ?: 0 }
    // The currency of the first order is used for every summed figure, and it is null when there
    // are no orders.
    val cur = o.orders.firstOrNull()?.currency
    // Time of today's latest sold order, used for the "the last at" note.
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
        // Null totals add nothing to the sum.
        val total = today.sumOf { it.total ?: 0.0 }
        // The time uses the pattern "h:mm a" in English, then is lowercased, giving e.g. "2:05
        // pm".
        BFigure(
            "Today", BoxStore.money(total, cur),
            last?.let { "${tally(today.size, "order", "orders")}, the last at ${it.format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)).lowercase(Locale.ROOT)}" }
                ?: "no orders yet today"
        )
        BFigure(
            "Last 7 days", BoxStore.money(week.sumOf { it.total ?: 0.0 }, cur),
            tally(week.size, "order", "orders")
        )
        // No tint when nothing waits; otherwise bad if late(oldest) holds, else warn. oldest can
        // still be null here when no waiting date parses.
        BFigure(
            "To send", waiting.size.toString(),
            oldest?.let { waited(it) } ?: "every order has gone out",
            if (waiting.isEmpty()) null else if (late(oldest)) Look.bad else Look.warn
        )
        // Checked in order: with no stock values anywhere, low is always empty, so "stock not
        // tracked" takes precedence over "stock is fine".
        BFigure(
            "Running low", low.size.toString(),
            if (!tracked) "stock not tracked" else if (low.isEmpty()) "stock is fine" else "5 or fewer left",
            if (low.isEmpty()) null else Look.bad
        )
    }
    BHairline(Modifier.padding(top = sdp(34f)))

    // Two columns: a flexible left one and a right one fixed at 380.
    Row(Modifier.padding(top = sdp(30f)), horizontalArrangement = Arrangement.spacedBy(sdp(56f)), verticalAlignment = Alignment.Top) {
        // What needs you: up to three orders to send, then the lowest product in stock.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BSectionTitle("Needs you", Modifier.padding(bottom = sdp(12f)))
            val shown = waiting.take(3)
            // The empty message appears only when there are neither orders to send nor low
            // products.
            if (shown.isEmpty() && low.isEmpty()) T("Nothing needs you.", Look.inter(15f), Look.ink3, Modifier.heightIn(min = sdp(66f)))
            shown.forEachIndexed { i, w ->
                if (i > 0) BHairline()
                // A row is tinted bad when late reports true for the order's parsed date, else
                // warn.
                val late = late(BoxStore.date(w.at))
                BNeedRow(
                    if (late) Look.bad else Look.warn,
                    "${w.number?.let { "Order #$it" } ?: "An order"} for ${w.customer ?: "a customer"}",
                    listOfNotNull("Waiting since ${day(w.at)}", w.items?.let { "${if (it == 1) "1 item" else "$it items"}" }, BoxStore.money(w.total ?: 0.0, w.currency)).joinToString(" · ")
                ) {
                    // Only the first row gets the button, e.g. 5 waiting gives "See all 5" and 3
                    // or fewer gives "See orders"; remember keeps the same lambda across
                    // recompositions.
                    if (i == 0) BPrimary(if (waiting.size > 3) "See all ${waiting.size}" else "See orders", onClick = remember { { Nav.go(PanelSection.Orders) } })
                }
            }
            // Only the scarcest product gets a row; the rest are summed up as "and N more running
            // low".
            low.firstOrNull()?.let { pr ->
                if (shown.isNotEmpty()) BHairline()
                // A missing stock counts as 0 here, which reads as sold out and is tinted bad.
                val n = pr.stock ?: 0
                BNeedRow(
                    if (n <= 0) Look.bad else Look.warn,
                    if (n <= 0) "${pr.title} is sold out" else "${pr.title} has $n left",
                    if (low.size > 1) "and ${low.size - 1} more running low" else ""
                ) {
                    // The product row gets the primary button only when no order rows are shown,
                    // so the column never holds more than one primary button.
                    if (shown.isEmpty()) BPrimary("See products", onClick = remember { { Nav.go(PanelSection.Products) } })
                    else BQuiet("Products", onClick = remember { { Nav.go(PanelSection.Products) } })
                }
            }

            // This week, day by day from Monday.
            val monday = todayDate.minusDays((todayDate.dayOfWeek.value - 1).toLong())
            // Seven dates from Monday to Sunday. dayOfWeek runs from Monday=1 to Sunday=7, so on a
            // Thursday monday is today minus 3 days and today sits at index 3.
            val days = (0..6).map { monday.plusDays(it.toLong()) }
            // One total per day, e.g. two sold orders of 20.0 and 15.5 on Tuesday put 35.5 at
            // index 1.
            val perDay = days.map { d -> live.filter { BoxStore.date(it.at)?.toLocalDate() == d }.sumOf { it.total ?: 0.0 } }
            // Unparseable dates become LocalDate.MIN and fall before Monday, so they are not
            // counted.
            val weekOrders = live.count { (BoxStore.date(it.at)?.toLocalDate() ?: LocalDate.MIN) >= monday }
            BSectionTitle("This week", Modifier.padding(top = sdp(34f)))
            Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(36f)), verticalAlignment = Alignment.Bottom) {
                // Highlights today's bar; the fallback of 6 applies only if today is missing from
                // days.
                BBars(
                    values = perDay,
                    labels = listOf("M", "T", "W", "T", "F", "S", "S"),
                    active = days.indexOf(todayDate).takeIf { it >= 0 } ?: 6,
                    modifier = Modifier.width(sdp(330f))
                )
                Column(Modifier.padding(bottom = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.Start) {
                    // The headline is the sum of the seven bars, not of the rolling week.
                    CountUp(BoxStore.money(perDay.sum(), cur), Look.inter(28f, W.Black), Look.ink)
                    T("${tally(weekOrders, "order", "orders")} since Monday", Look.inter(13f), Look.ink3)
                }
            }
        }

        // Customers, the latest orders, and the box status below them.
        Column(Modifier.width(sdp(380f)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BSectionTitle("Customers")
            // Counts show only for a Got answer; a null answer or any other kind leaves just the
            // title.
            when (val a = customers) {
                is BoxStore.Answer.Got -> {
                    // "Came back" counts keys from orderCounts with more than one order, skipping
                    // empty keys.
                    val came = BoxStore.orderCounts(o.orders).entries.count { it.key.isNotEmpty() && it.value > 1 }
                    // "New" counts customers whose since date is within the last 30 days of now;
                    // unparseable dates are left out.
                    val newish = a.value.customers.count { BoxStore.date(it.since)?.isAfter(ZonedDateTime.now().minusDays(30)) == true }
                    Row(Modifier.padding(top = sdp(14f), bottom = sdp(16f)), horizontalArrangement = Arrangement.spacedBy(sdp(34f)), verticalAlignment = Alignment.Top) {
                        // "%,d" groups digits by the default locale, e.g. 1234 becomes "1,234" in
                        // English.
                        BCount(java.lang.String.format("%,d", a.value.count), "customers")
                        BCount(newish.toString(), "new")
                        BCount(came.toString(), "came back")
                    }
                }
                else -> {}
            }

            // The four newest orders of any status, canceled ones included.
            val newest = o.orders.sortedWith(newestFirst).take(4)
            newest.forEachIndexed { i, w ->
                if (i > 0) BHairline()
                val (word, _) = progress(w)
                Row(Modifier.height(sdp(56f)), horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                    BMonogram(w.customer ?: "?")
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f)), horizontalAlignment = Alignment.Start) {
                        T(w.customer ?: "A customer", Look.inter(14.5f, W.Medium), Look.ink, lines = 1)
                        T(listOfNotNull(w.number?.let { "Order #$it" }, day(w.at)).joinToString(" · "), Look.inter(12.5f), Look.ink3, lines = 1)
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                        T(BoxStore.money(w.total ?: 0.0, w.currency), Look.inter(14f, W.Semibold, mono = true), Look.ink, lines = 1, softWrap = false)
                        // Only a late order still to send gets the warn tint; every other status
                        // stays ink3.
                        T(word, Look.inter(12.5f), if (word == "To send" && late(BoxStore.date(w.at))) Look.warn else Look.ink3)
                    }
                }
            }

            // Whether the box answers, and its agents once the box is found.
            val ok = BoxWatch.state == BoxWatch.State.Fine
            // The dot and the text follow BoxWatch.state as read during this composition.
            Row(Modifier.padding(top = sdp(26f)), horizontalArrangement = Arrangement.spacedBy(sdp(9f)), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(sdp(7f)).background(if (ok) Look.good else Look.bad, CircleShape))
                T(if (ok) "Box online" else "Box not answering", Look.inter(14f, W.Medium), Look.ink)
                // Shown whenever readAt is non-null, whatever its value.
                readAt?.let { T("· checked just now", Look.inter(13.5f), Look.ink3) }
            }
            val found = BoxWatch.found
            // Keeps only sources of kind "agent"; when nothing is found the list is empty and the
            // section is hidden.
            val agents = found?.sources?.filter { it.kind == "agent" }.orEmpty()
            if (agents.isNotEmpty()) {
                BSectionTitle("Your box", Modifier.padding(top = sdp(34f), bottom = sdp(6f)))
                agents.forEachIndexed { i, a ->
                    if (i > 0) BHairline()
                    Row(Modifier.height(sdp(42f)), horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(sdp(14f))) {
                            // A checkmark in live ink for an agent that is on, a grey circle
                            // otherwise.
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

/**
 * Reading the value inside a composable subscribes it to changes; writing it triggers
 * recomposition of its readers.
 */
private fun getThumb(img: MutableState<ImageBitmap?>) = img.value
private fun setThumb(img: MutableState<ImageBitmap?>, v: ImageBitmap?) { img.value = v }

private fun getReadAt(now: MutableState<Long>) = now.value
private fun setReadAt(now: MutableState<Long>, v: Long) { now.value = v }

// Placeholder bar shown while a reading is in progress.
@Composable
private fun readingBar(w: Float, h: Float) =
    Box(Modifier.widthIn(max = sdp(w)).fillMaxWidth().height(sdp(h))
        .background(Look.rule, RoundedCornerShape(min(8f, h / 2).dp)))
/**
 * State accessors for the connect form, shared between the fields, the button and
 * connectStoreCardGo.
 */
private fun getConnectAddress(address: MutableState<String>) = address.value
private fun setConnectAddress(address: MutableState<String>, v: String) { address.value = v }
private fun getConnectKey(key: MutableState<String>) = key.value
private fun setConnectKey(key: MutableState<String>, v: String) { key.value = v }
private fun getConnectWorking(working: MutableState<Boolean>) = working.value
private fun setConnectWorking(working: MutableState<Boolean>, v: Boolean) { working.value = v }
private fun getConnectProblem(problem: MutableState<String?>) = problem.value
private fun setConnectProblem(problem: MutableState<String?>, v: String?) { problem.value = v }

/** Tries the entered address and key; on success clears the key and reports back, otherwise shows why. */
internal fun connectStoreCardGo(
    ready: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    address: MutableState<String>,
    key: MutableState<String>,
    connected: () -> Unit
) {
    // Returns with no effect while not ready or while a check is already running, so the Enter key
    // in both fields and the button cannot start two connects.
    if (!ready || getConnectWorking(working)) return
    // Set before launching, so the button disables and its label changes at once.
    setConnectWorking(working, true)
    // Any earlier error disappears as soon as a new attempt starts.
    setConnectProblem(problem, null)
    scope.launch {
        // Both values are trimmed; a null result means success, and any string is the reason to
        // show.
        val why = BoxStore.connect(getConnectAddress(address).trim(), getConnectKey(key).trim())
        // The working flag is cleared on either outcome, before branching.
        setConnectWorking(working, false)
        // The key is emptied only on success; the address stays, and on failure both remain for
        // editing.
        if (why == null) { setConnectKey(key, ""); connected() } else setConnectProblem(problem, why)
    }
}

/**
 * Generic accessors for one store answer, plus its round, read time and reading flag below.
 */
private fun <T> getStoreAnswer(answer: MutableState<BoxStore.Answer<T>>) = answer.value
private fun <T> setStoreAnswer(answer: MutableState<BoxStore.Answer<T>>, v: BoxStore.Answer<T>) { answer.value = v }
private fun getStoreRound(round: MutableState<Int>) = round.value
private fun setStoreRound(round: MutableState<Int>, v: Int) { round.value = v }
private fun getStoreReadAt(readAt: MutableState<Long?>) = readAt.value
private fun setStoreReadAt(readAt: MutableState<Long?>, v: Long?) { readAt.value = v }
private fun getStoreReading(reading: MutableState<Boolean>) = reading.value
private fun setStoreReading(reading: MutableState<Boolean>, v: Boolean) { reading.value = v }

/**
 * The home answers; the setters are internal so other code in the module can store results read
 * elsewhere.
 */
private fun getHomeOrders(orders: MutableState<BoxStore.Answer<BoxStore.Orders>?>) = orders.value
internal fun setHomeOrders(orders: MutableState<BoxStore.Answer<BoxStore.Orders>?>, v: BoxStore.Answer<BoxStore.Orders>?) { orders.value = v }
private fun getHomeProducts(products: MutableState<BoxStore.Answer<BoxStore.Products>?>) = products.value
internal fun setHomeProducts(products: MutableState<BoxStore.Answer<BoxStore.Products>?>, v: BoxStore.Answer<BoxStore.Products>?) { products.value = v }
private fun getHomeCustomers(customers: MutableState<BoxStore.Answer<BoxStore.Customers>?>) = customers.value
internal fun setHomeCustomers(customers: MutableState<BoxStore.Answer<BoxStore.Customers>?>, v: BoxStore.Answer<BoxStore.Customers>?) { customers.value = v }

private fun getHomeRound(round: MutableState<Int>) = round.value
private fun setHomeRound(round: MutableState<Int>, v: Int) { round.value = v }

private fun getHomeReadAt(readAt: MutableState<Long?>) = readAt.value
private fun setHomeReadAt(readAt: MutableState<Long?>, v: Long?) { readAt.value = v }

private fun getHomeReading(reading: MutableState<Boolean>) = reading.value
private fun setHomeReading(reading: MutableState<Boolean>, v: Boolean) { reading.value = v }

// Fixed-size placeholder bar for the home page's reading state.
@Composable
internal fun homeReadingBar(w: Float, h: Float) =
    Box(Modifier.size(sdp(w), sdp(h)).background(Look.sunk, RoundedCornerShape(6.dp)))

/**
 * The connect form: a title, three steps, the address and key fields, an error line and the
 * button. All three submit paths share the same guarded call.
 */
@Composable
internal fun connectStoreCardForm(
    ready: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    connected: () -> Unit,
    address: MutableState<String>,
    key: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(18f))) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            T(
                text = "Connect your store",
                style = Look.inter(22f, W.Bold, -0.4f),
                color = Look.ink,
            )
        }

        // ----- The steps, in plain language -----
        Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
            // Each step is a list of text runs paired with a flag; the runs flagged true are the
            // names the user must find on screen.
            StoreStep(
                n = 1,
                parts = listOf(
                    "Open your store's admin in your browser." to false,
                ),
            )
            StoreStep(
                n = 2,
                parts = listOf(
                    "Go to " to false,
                    "Settings" to true,
                    ", then " to false,
                    "Secret API Keys" to true,
                    ", and press Create. Call it Vantage." to false,
                ),
            )
            StoreStep(
                n = 3,
                parts = listOf(
                    "Copy the key it shows (it starts with " to false,
                    "sk_" to true,
                    ") and paste it below." to false,
                ),
            )
        }

        // ----- The two fields -----
        StoreField(
            label = "Store admin address",
            icon = "globe",
            hint = "admin.yourstore.com.au",
            text = address.value,
            set = { address.value = it },
            secret = false,
            submit = { connectStoreCardGo(ready, scope, working, problem, address, key, connected) },
        )
        // The key field is marked secret; the address field above is not.
        StoreField(
            label = "Admin key",
            icon = "key.fill",
            hint = "Starts with sk_",
            text = key.value,
            set = { key.value = it },
            secret = true,
            submit = { connectStoreCardGo(ready, scope, working, problem, address, key, connected) },
        )

        // The error shows only while problem is set, and it is cleared at the start of each
        // attempt.
        problem.value?.let {
            T(
                text = it,
                style = Look.inter(13f, W.Medium),
                color = Look.bad,
            )
        }

        // The label and enabled state follow working, so during a check the button reads "Checking
        // your store…" and cannot be pressed.
        PillButton(
            label = if (working.value) "Checking your store\u2026" else "Connect my store",
            icon = "link",
            enabled = ready && !working.value,
        ) { connectStoreCardGo(ready, scope, working, problem, address, key, connected) }
    }
}
