package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun RoundAct(icon: String, title: String, onClick: () -> Unit) {
    // press is on the whole column, so the circle and the caption under it form one tap target.
    Column(
        modifier = Modifier.press(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(sdp(7f)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(sdp(52f))
                .background(Look.plate, CircleShape),
            contentAlignment = Alignment.Center
        ) { SF(icon, 18f * s, Look.ink) }
        // One line only, so a long title cannot make this action taller.
        T(title, Look.inter(12.5f, W.Semibold), Look.ink2, maxLines = 1)
    }
}

/**
 * Pill label drawn on its own color at 12% alpha, so full-color text sits on a faint tint of the
 * same hue.
 */
@Composable
private fun Tag(t: String, c: Color) = Box(
    modifier = Modifier
        .background(c.copy(alpha = 0.12f), CircleShape)
        .padding(horizontal = sdp(8f), vertical = sdp(3f)),
    contentAlignment = Alignment.TopStart
) {
    T(t, Look.inter(12f, W.Bold), c, maxLines = 1)
}
