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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// A warning card: an icon badge beside a kind, a title, a note and optional extra content.
@Composable
fun MNeed(
    icon: String,
    kind: String,
    title: String,
    note: String,
    more: @Composable ColumnScope.() -> Unit = {},
) {
    // The top padding comes before both backgrounds, so the gap sits outside the card. The opaque
    // sheet fill is painted first so the 0.09-alpha warn tint layered on it looks the same
    // whatever lies behind the card.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = sdp(6f))
            .background(Look.sheet, RoundedCornerShape(sdp(14f)))
            .background(Look.warn.copy(0.09f), RoundedCornerShape(sdp(14f)))
            .padding(horizontal = sdp(18f), vertical = sdp(16f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge is filled with the plain sheet colour, so it stands out from the tinted card.
        Box(
            Modifier
                .size(sdp(32f))
                .background(Look.sheet, RoundedCornerShape(sdp(9f))), contentAlignment = Alignment.Center,
        ) { SF(icon, 12f * s, Look.warn) }
        // Weight 1 gives the text column all width left after the badge, so long text wraps.
        Column(Modifier.weight(1f)) {
            T(kind, Look.inter(12f, W.Bold), Look.warn)
            T(title, Look.inter(15f, W.Bold), Look.ink, Modifier.padding(top = sdp(2f)))
            T(note, Look.inter(12.5f), Look.ink3, Modifier.padding(top = sdp(4f)))
            // Extra content goes in the same column, stacked below the note.
            more()
        }
    }
}
