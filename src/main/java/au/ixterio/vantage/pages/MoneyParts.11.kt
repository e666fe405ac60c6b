package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Lays out an eyebrow, a title, an optional extra line and a row of actions.
@Composable
fun MTop(
    eyebrow: String,
    title: String,
    line: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Actions sit level with the column's bottom edge.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        // Weight 1 gives the text all the width the actions leave, and the title stays on one line
        // instead of pushing them out.
        Column(Modifier.weight(1f)) {
            T(eyebrow, Look.inter(12.5f, W.Medium), Look.ink3, Modifier.padding(bottom = sdp(4f)), 1)
            T(title, Look.inter(30f, W.Black, -0.9f), Look.ink, maxLines = 1)
            // The gap lives inside the optional box, so a missing line leaves no extra space.
            line?.let { Box(Modifier.padding(top = sdp(6f))) { it() } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            actions()
        }
    }
}
