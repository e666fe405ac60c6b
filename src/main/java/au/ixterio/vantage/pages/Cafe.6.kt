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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.max

// Side panel: the best-selling items with their bars, the least-ordered items and the box status.
@Composable
private fun CafeSide(sum: CafeHome.Summary, modifier: Modifier) {
    val items = sum.popular.top
    // The first entry is taken as the highest count, with 1 when the list is empty. For a top
    // count of 40, an item at 10 gets a bar of 90*10/40 = 22.5 scaled units. Bars never go below
    // 6, and max(maxCount, 1.0) avoids division by zero when the top count is 0.
    val maxCount = (items.firstOrNull()?.count ?: 1).toDouble()
    Column(modifier) {
        BSectionTitle("Selling best", Modifier.padding(bottom = sdp(6f)))
        T("Last ${sum.popular.days} days", Look.inter(12.5f), Look.ink3,
            Modifier.padding(bottom = sdp(8f)))
        // The minimum height matches one row, so the panel keeps its height with no items.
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
                // The fixed minimum width, right alignment and tabular digits keep counts and bar
                // ends lined up across rows.
                Box(Modifier.widthIn(min = sdp(28f)), contentAlignment = Alignment.CenterEnd) {
                    T("${item.count}", Look.inter(14f, W.Semibold)
                        .copy(fontFeatureSettings = "tnum"), Look.ink)
                }
            }
        }

        if (sum.popular.least.isNotEmpty()) {
            BSectionTitle("Hardly ordered", Modifier.padding(top = sdp(30f), bottom = sdp(8f)))
            T(
                sum.popular.least.joinToString(" · ") { "${it.name} (${it.count})" },
                Look.inter(13.5f), Look.ink3
            )
        }

        // Every state other than Fine reads as not answering.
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
