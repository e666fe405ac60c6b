package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.CountUp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun Figures(figures: List<Fig>) {
    BCard(22f) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // start with up to 4 columns and drop to 2, then 1, while a column would be narrower than 168·s
            // (24·s of gap between columns).
            var cols = minOf(4, figures.size).coerceAtLeast(1)
            // Three columns are skipped when shrinking from 4. For example, at width 600 with s =
            // 1, four columns give (600 − 72) / 4 = 132, which is under 168, so it drops to 2,
            // giving 288 each.
            while (cols > 1 && (maxWidth.value - 24f * s * (cols - 1)) / cols < 168f * s) cols = if (cols == 4) 2 else cols - 1
            Column(verticalArrangement = Arrangement.spacedBy(sdp(24f))) {
                figures.chunked(cols).forEach { chunk ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(24f)), verticalAlignment = Alignment.Top) {
                        chunk.forEach { f ->
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                                T(f.label, Look.inter(12.5f, W.Medium), Look.ink3, maxLines = 1)
                                CountUp(f.value, Look.inter(38f, W.Black, tracking = (-0.025f) * 38f), Look.ink)
                                // A figure with a tone gets its context text in that color at
                                // medium weight; one without a tone falls back to ink3 at regular
                                // weight.
                                f.context?.let { ctx -> T(ctx, Look.inter(12.5f, if (f.tone == null) W.Regular else W.Medium), f.tone ?: Look.ink3, maxLines = 2) }
                            }
                        }
                        repeat(cols - chunk.size) { Spacer(Modifier.weight(1f)) } // hold the grid steady on the last row
                    }
                }
            }
        }
    }
}
