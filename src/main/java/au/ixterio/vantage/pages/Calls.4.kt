package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable private fun Heading(t: String) = T(t, Look.inter(12f, W.Semibold), Look.ink3,
  Modifier.fillMaxWidth().padding(sdp(16f), sdp(14f), sdp(16f), sdp(6f)))

// Draws a 1dp rule along the bottom edge.
private fun Modifier.bottomRule(): Modifier {
  return this.drawBehind {
    // The stroke is centred on the path, so the 0.5px inset keeps a one-pixel line inside the
    // bounds; wider strokes extend past the bottom edge.
    drawLine(Look.rule, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1.dp.toPx())
  }
}
