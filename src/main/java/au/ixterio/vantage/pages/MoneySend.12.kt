package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

// Warning shown when no bank could verify the entered payee details.
@Composable
private fun NoCheckCard(typed: String, on: Boolean, flip: () -> Unit) = AmberTick(
    "No bank could check these details right now. Money sent to a wrong " +
        "account may not come back.",
    "I've confirmed the BSB and account number with ${typed.ifEmpty { "them" }}",
    on, flip,
)

@Composable
private fun AmberTick(words: String, tick: String, on: Boolean, flip: () -> Unit) {
    // The first padding sits before the background, so the top gap stays outside the tinted box;
    // the second padding insets the content within it.
    Column(
        Modifier.padding(top = sdp(14f))
            .fillMaxWidth()
            .background(Look.warn.copy(alpha = .14f), RoundedCornerShape(sdp(16f)))
            .padding(sdp(14f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        // Top alignment keeps the icon beside the first line when the text wraps.
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.Top) {
            SF("exclamationmark.triangle.fill", 18f * s, Look.warn)
            // The weight gives the text only the width left after the icon, so long warnings wrap
            // instead of pushing the icon aside.
            T(words, lined(14f, W.Semibold), Look.ink, Modifier.weight(1f))
        }
        MTick(tick, on, flip = flip)
    }
}
