package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun QuoteChip(title: String, icon: String, tint: Color, action: () -> Unit) {
    // Background and press come before padding, so the fill and the tap area both cover the whole
    // chip, including its horizontal inset.
    Row(
        modifier = Modifier
            .height(32f.sdp())
            .background(Look.sunk, RoundedCornerShape(10.dp))
            .press { action() }
            .padding(horizontal = 12f.sdp()),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF(icon, 12f * s, tint)
        // One line without soft wrap, so a long title cannot grow the chip past its fixed height.
        T(title, Look.inter(13f, W.Medium), Look.ink, maxLines = 1, softWrap = false)
    }
}
