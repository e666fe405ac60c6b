package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.util.Locale
import kotlin.math.roundToInt

@Composable
private fun Figures(st: PS, p: StripePage.Page, modifier: Modifier) {
    val today = paidOn(p, 0)
    val week  = paidWithin(p, 7)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The cells keep their natural width: spaced apart inside a box that clips any
        // overflow, so the last one can never be shoved outside the card.
        Row(
            modifier = Modifier.weight(1f).clipToBounds(),
            horizontalArrangement = Arrangement.spacedBy(sdp(46f)),
            verticalAlignment = Alignment.Top,
        ) {
            MFig(
                "In today",
                PW.money(netIn(today), false),
                if (today.isEmpty()) "nothing yet today" else "${today.size} payment${if (today.size == 1) "" else "s"}",
            )
            MFig(
                "Last 7 days",
                PW.money(netIn(week), false),
                "${week.size} payment${if (week.size == 1) "" else "s"}, after refunds",
            )
            // What the Stripe account holds: ready plus still clearing.
            val b = p.balance
            when {
                // Without Stripe, no cell is drawn here at all.
                !st.hasStripe -> {}
                b != null -> {
                    MFig("In Stripe",
                        PW.money(b.ready + b.clearing), "${PW.money(b.ready)} ready · ${PW.money(b.clearing)} clearing")
                }
                else -> MFig("In Stripe", "–", "waiting for Stripe's approval")
            }
            // Fees only show once something was taken this month; otherwise a plain zero.
            val f = p.fees
            when {
                !st.hasStripe -> {}
                f != null && f.taken > 0.0 -> {
                    // The taken > 0 guard keeps this from dividing by zero. For example, 2.90 in
                    // fees on 100.00 taken gives 2.9.
                    val pct = f.month / f.taken * 100
                    MFig("Stripe's fees this month", PW.money(f.month),
                        "%.1f%% of %s taken".format(Locale.ROOT, pct, PW.money(f.taken, false)))
                }
                else -> MFig("Stripe's fees this month",
                    "$0.00", "nothing taken yet this month")
            }
        }
        // Opens the payout screen; disabled while nothing is ready to pay out.
        if (st.hasStripe) {
            // A missing balance counts as nothing ready, so the button stays disabled while
            // approval is pending.
            val nothingReady = (p.balance?.ready ?: 0.0) <= 0.0
            MBtn("Pay out now", icon = "building.columns",
                disabled = nothingReady,
                pad = Modifier.padding(top = sdp(14f))) {
                st.setTab("payouts"); st.go(Screen.PayNow)
            }
        }
    }
}

/** Widens the content by [by] scaled dp on each side, so it spills past the parent's
 *  bounds while the parent still sees its original width. */
private fun Modifier.bleed(by: Float): Modifier = this.layout { measurable, constraints ->
    val bleedPx = (by * s * density).roundToInt()
    // Only a bounded width is widened; an unbounded max width is left as it is, since adding to it
    // would overflow.
    val looser = if (constraints.hasBoundedWidth) {
        constraints.copy(
            minWidth = constraints.maxWidth + 2 * bleedPx,
            maxWidth = constraints.maxWidth + 2 * bleedPx,
        )
    } else {
        constraints
    }
    // For example, with a max width of 300 px and a bleed of 16 px, the child is measured at
    // exactly 332 px.
    val placeable = measurable.measure(looser)
    // Report the unwidened width and shift the child left by the bleed, so it overhangs
    // by `bleedPx` on each side.
    val clippedTo = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width - 2 * bleedPx
    layout(width = clippedTo, height = placeable.height) {
        // Placed at x = −16 in that example, the child spans −16 to 316 while its parent still
        // gets 300.
        place(placeable, -bleedPx, 0)
    }
}
