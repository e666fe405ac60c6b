package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * Content of the side card: a "By source" header, then one row per source,
 * separated by hairlines.
 */
@Composable
private fun ColumnScope.SideCardContent(rows: List<JSide>, whole: Boolean) {
    // Minimal header: one quiet line. The sub-line sits on the bottom edge
    // of the title.
    Row(
        modifier = Modifier.padding(
            start = sdp(20f), end = sdp(20f), top = sdp(18f), bottom = sdp(8f),
        ),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        verticalAlignment = Alignment.Bottom,
    ) {
        T("By source", style = Look.inter(17f, W.Bold, letter = (-0.2f)), color = Look.ink, maxLines = 1)
        // The sub-line shows only when whole is set.
        if (whole) T(
            "paid, last 7 days",
            style = Look.inter(12.5f),
            color = Look.ink3,
            modifier = Modifier.padding(bottom = 1.dp),
            maxLines = 1,
        )
    }
    // Each row after the first gets a hairline above it. Its inset of 62 is 20 padding + 30 logo +
    // 12 spacing, so it starts under the title text; rows without a logo use 20 instead.
    rows.forEachIndexed { i, r ->
        if (i > 0) Hair(if (r.kind == null) 20f else 62f)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = sdp(20f), vertical = sdp(10f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            r.kind?.let { ConnectorLogo(it, sdp(30f)) }
            // The weight makes the text column take the leftover width, which keeps the value
            // pinned to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                T(r.title, style = Look.inter(14f, W.Semibold), color = Look.ink)
                if (r.detail.isNotEmpty()) T(
                    r.detail, style = Look.inter(12.5f),
                    color = if (r.warn) Look.warn else Look.ink3,
                )
            }
            // The value stays on one unwrapped line so its figures never break; an empty value
            // leaves no cell.
            if (r.value.isNotEmpty()) T(
                r.value, style = Look.inter(14f, W.Bold, tnum = true), color = Look.ink,
                maxLines = 1, softWrap = false,
            )
        }
    }
    Spacer(Modifier.height(sdp(10f)))
}
