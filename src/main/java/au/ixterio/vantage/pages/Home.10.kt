package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun Servers(d: HomeData) {
    BSectionTitle("Servers")
    // Only the exact state "up" counts, e.g. 3 of 5 services gives "3 of 5 answering".
    val up = d.services.count { it.state == "up" }
    // A null d.p.services shows "Checking…". An empty non-null list means nothing is watched yet.
    if (d.services.isEmpty()) {
        T(
            if (d.p.services == null) "Checking…" else "No servers watched yet.",
            Look.inter(13.5f), Look.ink3, Modifier.padding(top = sdp(14f)),
        )
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(sdp(5f)),
            verticalArrangement = Arrangement.spacedBy(sdp(5f)),
            modifier = Modifier.padding(top = sdp(14f)),
        ) {
            d.services.forEach {
                Box(
                    Modifier.size(sdp(13f)).background(
                        color = when {
                            // "up" is checked before the failing flag, so an answering service
                            // shows good even if failing is also set. A service that is neither
                            // shows the neutral rule colour.
                            it.state == "up" -> Look.good
                            it.failing -> Look.bad
                            else -> Look.rule2
                        },
                        shape = RoundedCornerShape(3.dp)
                    )
                )
            }
        }
        T(
            "$up of ${d.services.size} answering",
            Look.inter(13f, W.Medium), Look.ink2,
            Modifier.padding(top = sdp(8f))
        )
        // At most 4 failing names or 7 names in all are joined, each label falling back to host,
        // then cut to two lines with an ellipsis.
        val failing = d.services.filter { it.failing }
        T(
            if (failing.isEmpty()) d.services.take(7)
                .joinToString(", ") { it.label ?: it.host }
            else "Not answering: " + failing.take(4).joinToString(", ") { it.label ?: it.host },
            Look.inter(12.5f),
            if (failing.isEmpty()) Look.ink3 else Look.bad,
            Modifier.padding(top = sdp(6f)),
            2, TextOverflow.Ellipsis
        )
    }
}
