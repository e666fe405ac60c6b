package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// ─── Bits ───────────────────────────────────────────────────────────────────

@Composable
private fun Fact(k: String, v: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = sdp(5f)),
        verticalAlignment = Alignment.Top) {
        T(k, Look.inter(13.5f), Look.ink3)
        // The weighted spacer takes the leftover width, pushing the value to the right edge. Top
        // alignment keeps the label level with a wrapped value's first line.
        Spacer(Modifier.weight(1f))
        T(v, Look.inter(13.5f, W.Medium).copy(textAlign = TextAlign.End), Look.ink)
    }
}

/**
 * Null or unrecognised kinds fall back to the neutral ink3 colour.
 */
private fun stepDot(kind: String?): Color = when (kind) {
    "start", "ready-time"    -> Look.warn
    "paid", "finish"         -> Look.good
    "released", "problem"    -> Look.bad
    else                     -> Look.ink3
}
