package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// Draws a list of label/value rows in a column; each value may carry an optional sub-line.
@Composable
fun MKvs(rows: List<MKv>) {
    Column(Modifier.fillMaxWidth()) {
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = sdp(9f)), verticalAlignment = Alignment.Top) {
                // Fixed label width keeps every value column starting at the same x across rows.
                T(r.label, Look.inter(13.5f), Look.ink3, Modifier.width(sdp(150f)))
                // Weight gives values the remaining width, so long text wraps instead of
                // overflowing.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                    // Null valueColor falls back to Look.ink.
                    T(r.value, Look.inter(13.5f, W.Semibold), r.valueColor ?: Look.ink)
                    // Empty or null sub draws nothing, so no extra 2-sdp gap appears.
                    if (!r.sub.isNullOrEmpty()) T(r.sub, Look.inter(12f), Look.ink3)
                }
            }
        }
    }
}
