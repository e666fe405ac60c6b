/*
 * Renders a café business's home page and a single order's detail view for a desktop Compose app.
 * loadCafeHome reads the café summary and the phone listing concurrently and writes them into
 * MutableState objects owned by CafeHomePage, whose delegated reads trigger recomposition.
 * CafeHomePage repeats that load every 20 seconds inside a LaunchedEffect keyed on a refresh
 * counter, then shows a loading line, a failure view or CafeReady. CafeReady lays out the headline
 * sentence, four figure tiles, the latest orders, the weekly figures and the side panel.
 * CafeOrderBody shows one order's lines, totals, history timeline, caller, matched call and
 * payment.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.width
import au.ixterio.vantage.ui.BFigure
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.PageSentence
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.ui.BMonogram
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import au.ixterio.vantage.ui.CountUp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import au.ixterio.vantage.net.BoxWatch
import kotlin.math.max
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.text.selection.SelectionContainer
import java.awt.Desktop
import java.net.URI
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * Loads the Cafe page for a business: reads the cafe answer and the phone listing concurrently
 * and writes the results into the screen state.
 */
suspend fun CoroutineScope.loadCafeHome(
    business: Business,
    answer: MutableState<CafeHome.Answer?>,
    assistant: MutableState<String?>,
    callsToday: MutableState<Int?>,
) {
    // The cafe answer and the phone listing are fetched concurrently.
    val answerAsync = async { CafeHome.read() }
    // Both reads are started before either is awaited, so they run at the same time as children of
    // the caller's scope.
    val listingAsync = async { Phone.listing(business) }
    // The answer is published before the listing is awaited, so the page can leave its loading
    // state while the phone listing is still pending.
    answer.value = answerAsync.await()
    // Today is taken in the system default zone, the same zone used below to convert call times,
    // so both sides of the date comparison agree.
    val today = LocalDate.now()
    val listing = listingAsync.await()
    // A blank assistant name becomes null, which makes the tiles fall back to "the assistant".
    assistant.value = listing?.assistant?.takeIf { it.isNotBlank() }
    // When the listing is null, the whole chain yields null and the Calls today tile shows "–". An
    // empty call list gives 0. For example, an incoming call this morning, an outgoing call this
    // morning and an incoming call yesterday count as 1. `at` is read as epoch milliseconds.
    callsToday.value =  // incoming calls made today
        listing?.calls?.count { !it.outgoing &&
            Instant.ofEpochMilli(it.at.toLong()).atZone(ZoneId.systemDefault())
                .toLocalDate() == today }
}

/**
 * The page state is kept as MutableState objects rather than only as delegates, because
 * loadCafeHome needs the objects themselves to write into.
 */
@Composable
fun CafeHomePage(b: Business) {
    val answerState = remember { mutableStateOf<CafeHome.Answer?>(null) }
    var answer by answerState
    val callsState = remember { mutableStateOf<Int?>(null) }
    var calls by callsState // null until the page loads
    val assistantState = remember { mutableStateOf<String?>(null) }
    var assistant by assistantState
    // Set only after a whole load finishes, so it stays null until the first read completes.
    var readAt by remember { mutableStateOf<ZonedDateTime?>(null) }
    // The refresh counter is used only as the LaunchedEffect key. Bumping it cancels the running
    // loop and starts a new one that reads at once instead of waiting out the delay.
    var round by remember { mutableStateOf(0) }
    // Re-read every 20s; a new `round` (manual refresh) restarts the loop,
    // leaving the page cancels it.
    LaunchedEffect(round) {
        while (true) {
            // Supplies the CoroutineScope receiver that loadCafeHome needs for its async calls,
            // and returns only after both reads have finished.
            coroutineScope {
                loadCafeHome(b, answerState, assistantState, callsState)
            }
            // Stamped after the load, so "Updated" shows when the read ended, not when it began.
            readAt = ZonedDateTime.now()
            // Waits 20000 ms after each load finishes, so the period is 20 seconds plus the time
            // the load takes.
            delay(20000)
        }
    }

    // Content is centred and capped at 1480 scaled dp wide, and the whole page scrolls vertically.
    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) { Column(Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth().padding(horizontal = sdp(52f), vertical = sdp(34f))) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = sdp(40f)),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Formats the weekday, day number and month name in English whatever the system locale
            // is. It is computed on each recomposition and is not held as state.
            T(
                LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH)),
                Look.inter(13.5f, W.Medium), Look.ink3,
            )
            Spacer(Modifier.weight(1f))
            // The update time and the Refresh button appear only once a summary has loaded. The
            // failure view has its own Try again button instead.
            if (answer is CafeHome.Answer.Got) {
                // Time of the last read.
                readAt?.let { T("Updated ${CafeHome.clock(it)}", Look.inter(12.5f), Look.ink3) }
                BQuiet("Refresh", "arrow.clockwise") { round++ }
            }
        }

        // The answer is never reset to null after a refresh, so the previous summary or failure
        // stays on screen until the new answer replaces it.
        when (val a = answer) {
            null -> T("Reading the café…", Look.inter(36f, W.Bold, -0.9f), Look.ink3,
                Modifier.padding(top = sdp(30f)))
            is CafeHome.Answer.Failed -> Column(
                Modifier.padding(top = sdp(30f)),
                verticalArrangement = Arrangement.spacedBy(sdp(14f)),
            ) {
                T("The café is not answering", Look.inter(28f, W.Bold, -0.6f), Look.ink)
                T(a.why, Look.inter(14f), Look.ink3)
                // Bumping the counter retries immediately by restarting the loop.
                BPrimary("Try again", "arrow.clockwise") { round++ }
            }
            is CafeHome.Answer.Got -> CafeReady(a.s, calls, assistant)
        }
    } }
}

/** The page once the cafe summary has loaded: the headline figures, the latest orders,
 *  the last seven days and the side panel. */
@Composable
private fun CafeReady(sum: CafeHome.Summary, calls: Int?, assistant: String?) {
    // Only orders still to start or cooking count as open. Orders that are ready to collect are
    // shown separately.
    val open = sum.kitchen.new + sum.kitchen.making

    PageSentence(CafeHome.sentence(sum, calls), 36f, 820f,
        Modifier.padding(top = sdp(30f)))

    // Four figure tiles spread across the row.
    Row(Modifier.fillMaxWidth().padding(top = sdp(40f), end = sdp(40f)),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Box {
            // The subtitle appears only when the last payment time formats to a value. For
            // example, it reads as the order tally followed by ", the last at" and that time.
            // Otherwise it says "no orders yet today".
            BFigure("Today", CafeHome.money(sum.today.takings),
                CafeHome.time(sum.today.lastPaidAt)?.let {
                    CafeHome.tally(sum.today.orders, "order", "orders") + ", the last at " + it
                } ?: "no orders yet today")
        }

        Box {
            // With open 0 and 2 ready, it shows "2 ready to collect". With open 0 and 0 ready, it
            // shows "nothing waiting". With 1 new and 2 making, it shows "3" and "1 to start · 2
            // cooking". The warn colour is used only while something waits to be started.
            BFigure("In the kitchen", open.toString(),
                if (open == 0) {
                    if (sum.kitchen.ready > 0) "${sum.kitchen.ready} ready to collect" else "nothing waiting"
                } else "${sum.kitchen.new} to start · ${sum.kitchen.making} cooking",
                Look.warn.takeIf { sum.kitchen.new > 0 })
        }

        Box {
            // Busy is checked before learned, so a busy wait always reads as busy. The warn colour
            // marks only the busy case.
            BFigure("Wait now", "${sum.wait.minutes} min",
                when {
                    sum.wait.busy -> "busy, ${assistant ?: "the assistant"} says so"
                    sum.wait.learned -> "learned from ${CafeHome.tally(sum.wait.from, "order", "orders")}"
                    else -> "a starting guess, learning"
                }, Look.warn.takeIf { sum.wait.busy })
        }

        Box {
            // A null count means loadCafeHome got no listing, not that there were no calls. Zero
            // calls shows "0" with the assistant line.
            BFigure("Calls today", calls?.toString() ?: "–", if (calls == null) "phone line not answering"
                else "answered by ${assistant ?: "the assistant"}")
        }
    }

    BHairline(Modifier.padding(top = sdp(34f)))

    // Orders and the week take the remaining width; the side panel sits beside them at a fixed width.
    Row(Modifier.fillMaxWidth().padding(top = sdp(30f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(56f))) {
        // The weight gives this column whatever width is left after the 380-scaled side panel and
        // the 56-scaled gap.
        Column(Modifier.weight(1f)) {
            BSectionTitle("Latest orders", Modifier.padding(bottom = sdp(12f)))
            // The placeholder keeps the section at a minimum height when there are no orders.
            if (sum.recent.isEmpty())
                T("No paid orders yet.", Look.inter(15f), Look.ink3, Modifier.heightIn(min = sdp(66f)))
            // Hairlines go only between rows. Only the first row carries the Kitchen shortcut.
            sum.recent.forEachIndexed { i, o ->
                if (i > 0)
                    BHairline()
                CafeOrderRow(o, i == 0)
            }

            BSectionTitle("Last 7 days", Modifier.padding(top = sdp(34f)))
            WeekFigures(sum, Modifier.padding(top = sdp(14f)))
        }

        CafeSide(sum, Modifier.width(sdp(380f)))
    }
}

/**
 * A single order row: a monogram, the caller and items, then the total and status.
 * The first row also offers a shortcut to the kitchen.
 */
@Composable @Suppress("FunctionNaming")
private fun CafeOrderRow(row: CafeHome.Row, first: Boolean) {
	// The status word and its colour come from CafeHome.word and are used together in the
	// right-hand column.
	val (word, colour) = CafeHome.word(row.status)
	Row(
		Modifier.fillMaxWidth().heightIn(min = 56f.sdp()),
		horizontalArrangement = Arrangement.spacedBy(12f.sdp()),
		verticalAlignment = Alignment.CenterVertically
	) {
		// A null name shows a "?" monogram here and "A caller" in the title line.
		BMonogram(row.name ?: "?")
		Column(
			Modifier.weight(1f),
			verticalArrangement = Arrangement.spacedBy(2f.sdp())
		) {
			T("${row.name ?: "A caller"} · ${row.id}", Look.inter(14.5f, W.Medium),
				Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
			T(row.items, Look.inter(12.5f), Look.ink3,
				maxLines = 1, overflow = TextOverflow.Ellipsis)
		}
		Column(
			verticalArrangement = Arrangement.spacedBy(2f.sdp()),
			horizontalAlignment = Alignment.End
		) {
			// Tabular figures ("tnum") keep the digits of the amounts aligned from row to row.
			T(CafeHome.money(row.total),
				Look.inter(14f, W.Semibold).copy(fontFeatureSettings = "tnum"), Look.ink,
				maxLines = 1, softWrap = false)
			T(word, Look.inter(12.5f), colour, maxLines = 1, softWrap = false)
		}
		// The shortcut switches the shell to the Kitchen section through Nav.go.
		if (first) Box(Modifier.padding(start = 6f.sdp())) {
			BQuiet("Kitchen") { Nav.go(PanelSection.Kitchen) }
		}
	}
}

/**
 * Builds two to four value and label pairs, then lays them out either in one row or in a
 * two-column grid, depending on the available width.
 */
@Composable
private fun WeekFigures(sum: CafeHome.Summary, modifier: Modifier) {
    // Compact duration: minutes under an hour, else hours and minutes.
    fun mins(m: Double): String = if (m < 60) "${m.toInt()}m" else "${(m / 60.0).toInt()}h ${(m % 60.0).toInt()}m"

    // The week's figures: what came in, how many orders, how long the kitchen
    // takes (cook span), and how long customers take to collect (pickup span).
    val figures: List<Pair<String, String>> = buildList {
        // Takings and the order count are always added, so the list never has fewer than two
        // entries.
        add(CafeHome.money(sum.week.takings) to "taken")
        add(
            sum.week.orders.toString() to
            if (sum.week.orders == 1) "order" else "orders",
        )
        // The cook figure appears only when cookMinutes is known.
        sum.timing.cookMinutes?.let { add(mins(it) to "to cook, usually") }
        // The collect figure needs both pickup and its minutes. A positive late count adds a
        // second label line, such as "2 took over 10 min". The labels are drawn with softWrap off,
        // so only this explicit newline breaks them.
        sum.pickup?.let { p ->
            p.minutes?.let { add(mins(it) to
                if (p.late > 0) "to collect, usually\n${p.late} took over 10 min"
                else "to collect, usually") }
        }
    }
    val gapX = sdp(34f)
    val gapY = sdp(18f)
    // The policy is remembered per pair of gap values, so it is rebuilt only when the scale
    // changes them.
    val measure = remember(gapX, gapY) {
        MeasurePolicy { measurables, constraints ->
            val looseC = constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE)
            val ps = measurables.map { it.measure(looseC) }
            val gx = gapX.roundToPx()
            val gy = gapY.roundToPx()
            // Because figures holds at least two entries, at least one gap is added. For example,
            // widths 120, 80 and 100 with a 34 px gap give 368.
            val rowW = ps.sumOf { it.width } + gx * (ps.size - 1)
            // When everything fits, cells sit left to right at y 0, each followed by one gap. The
            // row height is the tallest cell.
            if (rowW <= constraints.maxWidth) {
                // Everything fits on one row.
                val rowH = ps.maxOfOrNull { it.height } ?: 0
                layout(rowW, rowH) {
                    var x = 0
                    ps.forEach { it.place(x, 0); x += it.width + gx }
                }
            } else {
                // 2-col wrap: rows of two; the right column starts after the
                // widest left-column cell so the cells line up.
                val rows = ps.chunked(2)
                // The left column holds the even-index cells. Its widest cell sets where the right
                // column begins, at colW plus the gap.
                val colW = ps.filterIndexed { i, _ -> i % 2 == 0 }.maxOfOrNull { it.width } ?: 0
                // Each row is as tall as its taller cell.
                val rowHs = rows.map { r -> r.maxOf { it.height } }
                // For example, four cells with heights 50, 60, 50 and 70 give row heights 60 and
                // 70, so the total is 130 plus one vertical gap.
                val totalH = rowHs.sum() + gy * (rows.size - 1)
                // The width is the widest left cell, plus the gap, plus the widest right cell. It
                // is 0 on the right when there is no odd-index cell.
                val totalW = colW + gx + (ps.filterIndexed { i, _ -> i % 2 == 1 }
                    .maxOfOrNull { it.width } ?: 0)
                layout(totalW, totalH) {
                    var y = 0
                    rows.forEachIndexed { ri, r ->
                        r[0].place(0, y)
                        // With an odd count, the last row has only its left cell.
                        r.getOrNull(1)?.let { it.place(colW + gx, y) }
                        y += rowHs[ri] + gy
                    }
                }
            }
        }
    }
    // Each figure is a column with the animated value above its label, measured by the policy
    // above.
    Layout(content = {
        figures.forEach { (v, l) ->
            Column(
                verticalArrangement = Arrangement
                    .spacedBy(sdp(2f)),
            ) {
                CountUp(v,
                    Look.inter(30f, W.Black), Look.ink)
                T(l, Look.inter(13f), Look.ink3, softWrap = false)
            }
        }
    }, modifier = modifier, measurePolicy = measure)
}

// Side panel: the best-selling items with their bars, the least-ordered items and the box status.
@Composable
private fun CafeSide(sum: CafeHome.Summary, modifier: Modifier) {
    val items = sum.popular.top
    // Bars are scaled against the first item's count. With no items, this falls back to 1.
    val maxCount = (items.firstOrNull()?.count ?: 1).toDouble()
    Column(modifier) {
        BSectionTitle("Selling best", Modifier.padding(bottom = sdp(6f)))
        T("Last ${sum.popular.days} days", Look.inter(12.5f), Look.ink3,
            Modifier.padding(bottom = sdp(8f)))
        if (items.isEmpty()) {
            T("Nothing sold yet.", Look.inter(14f), Look.ink3,
                Modifier.heightIn(min = sdp(44f)))
        }
        items.forEachIndexed { i, item ->
            if (i > 0) BHairline()
            Row(
                Modifier.fillMaxWidth().height(sdp(44f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                T(item.name, Look.inter(14.5f, W.Medium), Look.ink,
                    Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Bar length scales with the count relative to the top seller
                Box(
                    Modifier.width((max(6.0, 90 * item.count / max(maxCount, 1.0)) * s).dp)
                        .height(sdp(6f)).background(Look.accent.copy(alpha = 0.85f), CircleShape)
                )
                // The minimum width keeps the right-aligned counts in a steady column.
                Box(Modifier.widthIn(min = sdp(28f)), contentAlignment = Alignment.CenterEnd) {
                    T("${item.count}", Look.inter(14f, W.Semibold)
                        .copy(fontFeatureSettings = "tnum"), Look.ink)
                }
            }
        }

        // Each rarely ordered item is shown as "name (count)" and joined with middle dots.
        if (sum.popular.least.isNotEmpty()) {
            BSectionTitle("Hardly ordered", Modifier.padding(top = sdp(30f), bottom = sdp(8f)))
            T(
                sum.popular.least.joinToString(" · ") { "${it.name} (${it.count})" },
                Look.inter(13.5f), Look.ink3
            )
        }

        // Only the Fine state counts as online. Any other BoxWatch state shows the red dot and
        // "Box not answering".
        val ok = BoxWatch.state == BoxWatch.State.Fine
        Row(
            Modifier.padding(top = sdp(30f)), horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(sdp(7f)).background(if (ok) Look.good else Look.bad, CircleShape))
            T(if (ok) "Box online" else "Box not answering", Look.inter(14f, W.Medium),
                Look.ink)
        }
    }
}

/** One order: what was ordered, what it came to, who ordered it
 *  and what was done about it. */
@Composable
internal fun CafeOrderBody(
    d: CafeOrder.Detail,
    call: Call?,
    looked: Boolean,
    assistant: String? = null
) {
    // Local toggle for the transcript. It starts hidden each time this body enters composition.
    var showWords by remember { mutableStateOf(false) }
    // One status text and colour pair drives both the dot and the label.
    val (statusText, statusColour) = CafeOrder.status(d.status)

    // The order id, its status and the receipt button.
    Row(
        Modifier.fillMaxWidth().heightIn(min = sdp(40f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        T("Order ${d.id}", Look.inter(13.5f, W.Medium), Look.ink3)
        Box(
            Modifier.size(sdp(7f)).background(statusColour, CircleShape))
        T(statusText, Look.inter(13.5f, W.Medium), statusColour)
        Spacer(Modifier.weight(1f))
        // The button appears only when there is a receipt URL. runCatching discards any exception
        // from building the URI or from asking the desktop to open it.
        d.receipt?.let { url ->
            BPrimary("Open the receipt", "doc.text") {
                runCatching { Desktop.getDesktop().browse(URI(url)) }
            }
        }
    }

    PageSentence(sentence(d), 34f, 860f,
        Modifier.padding(top = sdp(24f)))

    Row(
        Modifier.fillMaxWidth().padding(top = sdp(34f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(56f))
    ) {
        // What was ordered, and what it came to.
        Column(Modifier.weight(1f)) {
            BSectionTitle("What was ordered", Modifier.padding(bottom = sdp(10f)))
            // Each line shows the quantity, the name, optional options joined with dots, and the
            // line total.
            d.lines.forEachIndexed { i, l ->
                if (i > 0) BHairline()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f))
                ) {
                    T(
                        "${l.qty}×",
                        Look.inter(15f, W.Semibold).copy(fontFeatureSettings = "tnum"),
                        Look.ink3, Modifier.width(sdp(30f))
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                        T(l.name, Look.inter(15.5f, W.Semibold), Look.ink)
                        if (l.options.isNotEmpty()) {
                            T(l.options.joinToString(" · "), Look.inter(13f), Look.ink3)
                        }
                    }
                    T(CafeHome.money(l.total),
                        Look.inter(15f, W.Semibold).copy(fontFeatureSettings = "tnum"), Look.ink)
                }
            }
            BHairline()
            // Total and GST are always listed. Delivery is listed only when the courier amount is
            // above zero.
            MoneyLine("Total", d.totals.total, bold = true)
            MoneyLine("GST included", d.totals.gst)
            if (d.totals.courier > 0) MoneyLine("Delivery", d.totals.courier)

            // The order's history, one step per row.
            BSectionTitle("What happened", Modifier.padding(top = sdp(34f), bottom = sdp(10f)))
            // Each step draws a dot with a rule beneath it. The row height is IntrinsicSize.Min so
            // that fillMaxHeight and the weighted rule stretch to match the step's text.
            d.history.forEachIndexed { i, h ->
                Row(
                    Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(sdp(14f))
                ) {
                    Column(
                        Modifier.width(sdp(12f)).fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(Modifier.padding(top = sdp(5f)).size(sdp(9f))
                            .background(stepDot(h.kind), CircleShape))
                        // The last step has no rule below it, so the timeline ends at its final
                        // dot.
                        if (i < d.history.size - 1) {
                            Box(Modifier.width(1.5.dp).weight(1f).background(Look.rule))
                        }
                    }
                    Column(
                        Modifier.weight(1f).padding(bottom = sdp(16f)),
                        verticalArrangement = Arrangement.spacedBy(sdp(3f))
                    ) {
                        T(h.what, Look.inter(14.5f, W.Medium), Look.ink)
                        T(
                            "${CafeOrder.time(h.at)} · ${h.who}",
                            Look.inter(12.5f), Look.ink3
                        )
                    }
                }
            }
        }

        // The caller, the call and the payment.
        Column(Modifier.width(sdp(360f))) {
            BSectionTitle("Who ordered", Modifier.padding(bottom = sdp(12f)))
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically) {
                BMonogram(d.caller.name ?: "?", 40f)
                Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                    T(d.caller.name ?: "A caller",
                        Look.inter(16f, W.Semibold), Look.ink)
                    // The spoken text is selectable so it can be copied.
                    d.caller.spoken?.let {
                        SelectionContainer {
                            T(it, Look.inter(13.5f).copy(fontFeatureSettings = "tnum"), Look.ink2)
                        }
                    }
                }
            }
            // Zero other orders gives the first-order line. Otherwise it reads, for example, "Has
            // paid for 3 other orders."
            T(
                if (d.caller.otherOrders == 0) "First order with the café."
                else "Has paid for ${CafeHome.tally(d.caller.otherOrders, "other order", "other orders")}.",
                Look.inter(13f), Look.ink3, Modifier.padding(top = sdp(10f))
            )

            BSectionTitle("The call", Modifier.padding(top = sdp(30f), bottom = sdp(10f)))
            // With no call, looked separates a finished search that found nothing from one still
            // running.
            if (call != null) {
                // The call's epoch-millisecond time becomes an Instant, whose toString is ISO-8601
                // UTC text, and that text goes to CafeOrder.time.
                val took = Instant.ofEpochMilli(call.at.toLong())
                T(
                    CafeOrder.time(took.toString()) +
                        (call.seconds?.let { " · ${it.toInt() / 60} min ${it.toInt() % 60} s" } ?: ""),
                    Look.inter(13.5f), Look.ink2
                )
                (call.summary ?: call.title)?.let {
                    T(it, Look.inter(13f), Look.ink3, Modifier.padding(top = sdp(4f)))
                }
                // The show and hide toggle appears only when the transcript has at least one line.
                if (!call.transcript.isNullOrEmpty()) {
                    Box(Modifier.padding(top = sdp(10f))) {
                        BQuiet(if (showWords) "Hide what was said" else "Show what was said",
                            "text.bubble") { showWords = !showWords }
                    }
                    if (showWords) {
                        Column(
                            Modifier.padding(top = sdp(12f)),
                            verticalArrangement = Arrangement.spacedBy(sdp(8f))
                        ) {
                            call.transcript.forEach { line ->
                                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    // Lines spoken by "agent" take the assistant's name, or
                                    // "Assistant". Every other speaker takes the caller's name, or
                                    // "Caller".
                                    T(
                                        if (line.who == "agent") assistant ?: "Assistant"
                                        else d.caller.name ?: "Caller",
                                        Look.inter(11.5f, W.Semibold), Look.ink3
                                    )
                                    T(line.said, Look.inter(13f), Look.ink)
                                }
                            }
                        }
                    }
                }
            } else {
                T(
                    if (looked) "No call found for this order." else "Looking for the call…",
                    Look.inter(13f), Look.ink3
                )
            }

            // The payment section appears only for a paid order.
            d.paid?.let { p ->
                BSectionTitle("Payment", Modifier.padding(top = sdp(30f), bottom = sdp(10f)))
                Fact("Paid", CafeOrder.time(p.at))
                p.via?.let { Fact("By", it) }
                // For example, 15 minutes with a ready-by time reads "about 15 min, by" followed
                // by that time. Without a ready-by time, it stops after "min".
                d.readyMinutes?.let {
                    Fact("Ready time given", "about $it min" +
                        (d.readyBy?.let { t -> ", by ${CafeOrder.time(t)}" } ?: ""))
                }
                p.confirmed?.let {
                    T(it, Look.inter(12.5f), Look.ink3, Modifier.padding(top = sdp(6f)))
                }
            }
        }
    }
}

// ─── Bits ───────────────────────────────────────────────────────────────────

@Composable
private fun Fact(k: String, v: String) {
    // The label sits left and the value right-aligned. Top alignment keeps a wrapped value level
    // with its label's first line.
    Row(Modifier.fillMaxWidth().padding(vertical = sdp(5f)),
        verticalAlignment = Alignment.Top) {
        T(k, Look.inter(13.5f), Look.ink3)
        Spacer(Modifier.weight(1f))
        T(v, Look.inter(13.5f, W.Medium).copy(textAlign = TextAlign.End), Look.ink)
    }
}

/**
 * Timeline dot colour by step kind. Unknown or null kinds are grey.
 */
private fun stepDot(kind: String?): Color = when (kind) {
    "start", "ready-time"    -> Look.warn
    "paid", "finish"         -> Look.good
    "released", "problem"    -> Look.bad
    else                     -> Look.ink3
}

/**
 * Uses only the first space-separated word of the caller's name. The paid check comes first, so a
 * paid order reads as paid even if its status is "released".
 */
private fun sentence(d: CafeOrder.Detail): String {
  val who = d.caller.name?.split(" ")?.firstOrNull() ?: "A caller"
  val total = CafeHome.money(d.totals.total)
  return when {
    // The payment method clause is left out when `via` is null.
    d.paid != null -> "$who paid $total${d.paid.via?.let { " by $it" } ?: ""} at ${CafeOrder.time(d.paid.at)}."
    d.status == "released" -> "${who}'s order for $total was never paid, so the kitchen never saw it."
    else -> "$who ordered $total. Waiting for payment."
  }
}

/**
 * The bold variant, used for the total, is larger and darker in both label and amount. The others
 * are muted and regular weight.
 */
@Composable
private fun MoneyLine(label: String, cents: Double, bold: Boolean = false) {
  Row(Modifier.fillMaxWidth().padding(top = sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
    T(label, Look.inter(if (bold) 15f else 13.5f, if (bold) W.Semibold else W.Regular),
      if (bold) Look.ink else Look.ink3)
    Spacer(Modifier.weight(1f))
    T(CafeHome.money(cents),
      Look.inter(if (bold) 17f else 13.5f, if (bold) W.Bold else W.Regular)
        .copy(
          fontFeatureSettings = "tnum"
        ),
      if (bold) Look.ink else Look.ink3)
  }
}
