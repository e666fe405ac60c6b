package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// The picture page: the page heading, then one section per billing option with a bar per item.
@Composable
fun PicturePage() {
    val p = o(QuoteStore.quote, "picture")
    PageTop("The picture", "Every price drawn to scale. List prices, GST included.") { }
    Column(Modifier.widthIn(max = sdp(820f)).padding(top = sdp(24f)),
        verticalArrangement = Arrangement.spacedBy(sdp(20f))) {
        // One-off is listed before monthly, so that is the order the sections appear in. Each key
        // must match its group name under the picture data.
        listOf("ones" to "One-off", "monthly" to "Monthly").forEach { (key, label) ->
            val bars = list(p, key)
            // An empty or absent group draws nothing, not even its section title.
            if (bars.isNotEmpty()) {
                // Scale is pegged to the group max so the biggest bar fills the track.
                val max = bars.maxOf { dbl(it, "inc") ?: 0.0 }.coerceAtLeast(1.0)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    BSectionTitle(label)
                    // Rows keep the order the data supplies. Bars are not sorted by price.
                    bars.forEach { bar ->
                        val on = bool(bar, "on") == true
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // label: fixed width, one line
                            T(str(bar, "name") ?: "",
                                Look.inter(13.5f, if (on) W.Semibold else W.Regular),
                                if (on) Look.ink else Look.ink2, Modifier.width(sdp(220f)),
                                maxLines = 1)
                            // linear bar: width = max(4dp, inc/max * maxWidth), filled for .on
                            BoxWithConstraints(Modifier.weight(1f).height(sdp(12f))) {
                                // Missing inc counts as zero, and max is at least 1, so this never
                                // divides by zero. With max 2000 and inc 500, frac is 0.25 and the
                                // bar fills a quarter of the track.
                                val frac = ((dbl(bar, "inc") ?: 0.0) / max).toFloat()
                                // The 4dp floor keeps zero-priced or tiny items visible as a stub,
                                // not a blank gap.
                                Box(Modifier.width(maxOf(4.dp, maxWidth * frac)).fillMaxHeight()
                                    .background(if (on) Look.accent else Look.rule2, RoundedCornerShape(3.dp)))
                            }
                            // value; monthly rows carry a /mo suffix
                            T((money(dbl(bar, "inc") ?: 0.0)) +
                                    (if (key == "monthly") "/mo" else ""),
                                Look.inter(13f, W.Semibold, tabular = true),
                                Look.ink, Modifier.width(sdp(110f)))
                        }
                    }
                }
            }
        }
    }
}
