package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.CountUp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun WeekFigures(sum: CafeHome.Summary, modifier: Modifier) {
    // Compact duration: minutes under an hour, else hours and minutes.
    fun mins(m: Double): String = if (m < 60) "${m.toInt()}m" else "${(m / 60.0).toInt()}h ${(m % 60.0).toInt()}m"

    // The week's figures: what came in, how many orders, how long the kitchen
    // takes (cook span), and how long customers take to collect (pickup span).
    val figures: List<Pair<String, String>> = buildList {
        add(CafeHome.money(sum.week.takings) to "taken")
        add(
            sum.week.orders.toString() to
            if (sum.week.orders == 1) "order" else "orders",
        )
        sum.timing.cookMinutes?.let { add(mins(it) to "to cook, usually") }
        sum.pickup?.let { p ->
            p.minutes?.let { add(mins(it) to
                if (p.late > 0) "to collect, usually\n${p.late} took over 10 min"
                else "to collect, usually") }
        }
    }
    val gapX = sdp(34f)
    val gapY = sdp(18f)
    val measure = remember(gapX, gapY) {
        MeasurePolicy { measurables, constraints ->
            val looseC = constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE)
            val ps = measurables.map { it.measure(looseC) }
            val gx = gapX.roundToPx()
            val gy = gapY.roundToPx()
            // There are always at least two figures (takings and orders), so the gap count is
            // never negative. Example: widths 80, 60, 100, 50 with a 30px gap give 80+60+100+50+90
            // = 380.
            val rowW = ps.sumOf { it.width } + gx * (ps.size - 1)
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
                // Example: widths 80, 60, 100, 50 give a left column of 100 and place the right
                // column at 130.
                val colW = ps.filterIndexed { i, _ -> i % 2 == 0 }.maxOfOrNull { it.width } ?: 0
                val rowHs = rows.map { r -> r.maxOf { it.height } }
                val totalH = rowHs.sum() + gy * (rows.size - 1)
                val totalW = colW + gx + (ps.filterIndexed { i, _ -> i % 2 == 1 }
                    .maxOfOrNull { it.width } ?: 0)
                layout(totalW, totalH) {
                    var y = 0
                    rows.forEachIndexed { ri, r ->
                        r[0].place(0, y)
                        // With an odd count, the last row holds only a left cell.
                        r.getOrNull(1)?.let { it.place(colW + gx, y) }
                        y += rowHs[ri] + gy
                    }
                }
            }
        }
    }
    Layout(content = {
        figures.forEach { (v, l) ->
            Column(
                verticalArrangement = Arrangement
                    .spacedBy(sdp(2f)),
            ) {
                CountUp(v,
                    Look.inter(30f, W.Black), Look.ink)
                // Labels do not wrap, so the width they report is their full single-line width.
                T(l, Look.inter(13f), Look.ink3, softWrap = false)
            }
        }
    }, modifier = modifier, measurePolicy = measure)
}
