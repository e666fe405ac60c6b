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
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Draws the list of payment lines, each with a label and an amount,
// followed by an optional highlighted total row.
@Composable private fun Lines(ls: List<Pair<String, Double>>, total: Pair<String, Double>?) {
    Column(Modifier.fillMaxWidth()) {
        ls.forEach { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(vertical = sdp(9f)), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                // Only the label is weighted, so it wraps in the leftover width while the one-line
                // amount keeps its full width.
                T(k, Look.inter(13.5f), Look.ink2, Modifier.weight(1f))
                // Tabular figures keep digits equal width, so amounts line up across rows.
                T(PW.money(v), Look.inter(13.5f, W.Semibold, tabular = true), Look.ink, maxLines = 1)
            }
        }
        // Top padding lies outside the tinted box, while the padding after background insets the
        // text within it.
        total?.let { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(top = sdp(6f)).background(MS.field, RoundedCornerShape(sdp(10f))).padding(horizontal = sdp(14f), vertical = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                T(k, Look.inter(13.5f, W.Bold), Look.ink, Modifier.weight(1f))
                T(PW.money(v), Look.inter(13.5f, W.Black, tabular = true), Look.ink, maxLines = 1)
            }
        }
    }
}
