package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Draws a circular, pressable icon button.
@Composable
private fun round(icon: String, size: Float, action: () -> Unit) {
    Box(Modifier.size(sdp(44f)).press(action = action).background(Look.sunk, CircleShape), contentAlignment = Alignment.Center) {
        // size scales only the glyph; the circle stays sdp(44f) wide, and the Box doesn't clip, so
        // an oversized glyph can spill past it.
        SF(icon, size * s, Look.ink)
    }
}
