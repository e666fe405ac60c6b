package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Section headings; the first heading on a page gets no top gap.
@Composable
private fun H3(t: String, first: Boolean = false) =
    T(t, Look.inter(16f, W.Bold), Look.ink,
        Modifier.padding(top = if (first) 0.dp else sdp(26f), bottom = sdp(4f)))

/**
 * Smaller label row above a group. Like H3, first = true drops the top gap so the label sits flush
 * with the page top.
 */
@Composable
private fun Pvl(t: String, icon: String? = null, first: Boolean = false) {
    Row(Modifier.padding(top = if (first) 0.dp else sdp(22f), bottom = sdp(8f)),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(7f))) {
        // A null icon emits nothing, so spacedBy adds no gap and the label starts at the row's
        // edge.
        icon?.let { SF(it, 10f * s, Look.ink3) }
        T(t, Look.inter(12f, W.Bold), Look.ink3)
    }
}
