package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Numbered step card: a round badge (step number, or a checkmark once done)
// beside the step's title and its content.
@Composable
private fun LoginStep(n: Int, title: String, done: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Top alignment keeps the badge level with the title however tall the content grows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(16f)))
            .padding(sdp(18f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(sdp(28f))
                .background(if (done) Look.good else Look.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                SF("checkmark", 12f * s, Color.White)
            } else {
                // One line only, so a multi-digit step number never wraps inside the 28-unit
                // badge.
                T(n.toString(), Look.inter(13f, W.Bold), Look.onAccent, maxLines = 1)
            }
        }
        // Weight 1f gives the text column all width left after the fixed badge, so long titles
        // wrap instead of squeezing the badge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(4f)),
        ) {
            T(title, Look.inter(15f, W.Bold), Look.ink)
            // Content runs in this ColumnScope, so it stacks under the title with the same 4-unit
            // spacing.
            content()
        }
    }
}
