package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BFigure
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** The page once the cafe summary has loaded: the headline figures, the latest orders,
 *  the last seven days and the side panel. */
@Composable
private fun CafeReady(sum: CafeHome.Summary, calls: Int?, assistant: String?) {
    // Only new and cooking orders count as open; orders ready to collect are left out, so the tile
    // can read 0 while some are still waiting.
    val open = sum.kitchen.new + sum.kitchen.making

    PageSentence(CafeHome.sentence(sum, calls), 36f, 820f,
        Modifier.padding(top = sdp(30f)))

    // Four figure tiles spread across the row.
    Row(Modifier.fillMaxWidth().padding(top = sdp(40f), end = sdp(40f)),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Box {
            BFigure("Today", CafeHome.money(sum.today.takings),
                CafeHome.time(sum.today.lastPaidAt)?.let {
                    // The subtitle depends on whether the last paid time formats, not on the order
                    // count; a null time gives "no orders yet today".
                    CafeHome.tally(sum.today.orders, "order", "orders") + ", the last at " + it
                } ?: "no orders yet today")
        }

        Box {
            BFigure("In the kitchen", open.toString(),
                if (open == 0) {
                    // With nothing open, the ready count takes over the subtitle.
                    if (sum.kitchen.ready > 0) "${sum.kitchen.ready} ready to collect" else "nothing waiting"
                } else "${sum.kitchen.new} to start · ${sum.kitchen.making} cooking",
                Look.warn.takeIf { sum.kitchen.new > 0 })
        }

        Box {
            BFigure("Wait now", "${sum.wait.minutes} min",
                when {
                    // Busy is checked before learned, so a busy flag overrides the learned wait
                    // text.
                    sum.wait.busy -> "busy, ${assistant ?: "the assistant"} says so"
                    sum.wait.learned -> "learned from ${CafeHome.tally(sum.wait.from, "order", "orders")}"
                    else -> "a starting guess, learning"
                }, Look.warn.takeIf { sum.wait.busy })
        }

        Box {
            // A null count shows a dash rather than 0.
            BFigure("Calls today", calls?.toString() ?: "–", if (calls == null) "phone line not answering"
                else "answered by ${assistant ?: "the assistant"}")
        }
    }

    BHairline(Modifier.padding(top = sdp(34f)))

    // Orders and the week take the remaining width; the side panel sits beside them at a fixed width.
    Row(Modifier.fillMaxWidth().padding(top = sdp(30f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(56f))) {
        Column(Modifier.weight(1f)) {
            BSectionTitle("Latest orders", Modifier.padding(bottom = sdp(12f)))
            if (sum.recent.isEmpty())
                T("No paid orders yet.", Look.inter(15f), Look.ink3, Modifier.heightIn(min = sdp(66f)))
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
