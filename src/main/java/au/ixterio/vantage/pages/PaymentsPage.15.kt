package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// One row per entry: a bold label, the detail text and the time it happened.
@Composable
private fun History(lines: List<Triple<String, String, String>>) {
    MSection("History", "newest first") {
        // Rows keep the list's order and nothing sorts here, so the caller must pass entries
        // newest first. An empty list adds no rows.
        lines.forEach { (k, t, at) ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = sdp(9f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
                verticalAlignment = Alignment.Top
            ) {
                // The fixed 92 width keeps every row's detail text starting at the same x.
                T(
                    k,
                    style = Look.inter(11f, W.Bold, 0.45f),
                    color = Look.ink3,
                    modifier = Modifier.width(sdp(92f)).padding(top = sdp(2f)),
                    maxLines = 1
                )
                // Weight gives the detail text whatever width the fixed label and the time leave,
                // so only this column wraps onto more lines.
                T(t, style = Look.inter(13.5f), color = Look.ink, modifier = Modifier.weight(1f))
                T(at, style = Look.inter(12.5f), color = Look.ink3, maxLines = 1)
            }
        }
    }
}
