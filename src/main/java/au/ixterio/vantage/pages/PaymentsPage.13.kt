package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.roundToInt

@Composable
private fun RowMenu(items: List<MItem>) {
    var open by remember { mutableStateOf(false) }
    val (src, hover) = rememberHover()
    Box {
        Box(
            Modifier
                .requiredSize(sdp(30f))
                .background(if (hover) MS.plate else Color.Transparent, RoundedCornerShape(sdp(8f)))
                .press(source = src) { open = true },
            contentAlignment = Alignment.Center,
        ) {
            SF("ellipsis", 12f * s, Look.ink3)
        }
        if (open) {
            // Menu drops below the button, two button heights down.
            MMenu(items, IntOffset(0, (30f * s * 2).roundToInt())) {
                // Resetting the flag on dismiss lets the next press open the menu again.
                open = false
            }
        }
    }
}

/**
 * Returns (key, label, count) per filter, in the order listed; a payment with status "part" is
 * counted under "Refunded".
 */
private fun filters(p: StripePage.Page): List<Triple<String, String, Int>> {
    // Ids go into a set so "Needs you" matches payments by id with one lookup each.
    val n = needs(p).map { x -> x.id }.toSet()
    val all = listOf(
        Triple("all", "All") { _: StripePage.Pay -> true },
        Triple("needs", "Needs you") { x: StripePage.Pay -> x.id in n },
        Triple("paid", "Paid") { x: StripePage.Pay -> x.status == "paid" },
        Triple("failed", "Failed") { x: StripePage.Pay -> x.status == "failed" },
        Triple("refunded", "Refunded") { x: StripePage.Pay -> x.status == "refunded" || x.status == "part" },
        Triple("disputed", "Disputed") { x: StripePage.Pay -> x.status == "disputed" },
    )
    return all.mapNotNull { (k, l, f) ->
        val c = p.payments.count(f)
        // "All" is kept even with zero payments, so the list is never empty; any other filter that
        // matches no payment is dropped.
        if (k != "all" && c <= 0) null else Triple(k, l, c)
    }
}
