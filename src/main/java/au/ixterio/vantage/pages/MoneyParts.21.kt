package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BSheetFrame
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * An empty tap handler still consumes taps, so presses here never reach composables beneath. The
 * constant Unit key keeps the detector from restarting on recomposition.
 */
private fun Modifier.blockAll() =
    pointerInput(Unit) { detectTapGestures { _ -> } }

@Composable
fun MSheet(content: @Composable BoxScope.() -> Unit) { BSheetFrame(content) }

// Tappable back link: chevron followed by a single-line label.
@Composable
fun MBack(word: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The whole row, chevron and label together, is the tap target.
    Row(modifier.press(onTap = onBack), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2f.sdp())) {
        SF("chevron.left", 10.5f * s, Look.ink2)
        T(word, Look.inter(13f, W.Semibold), Look.ink2, maxLines = 1)
    }
}
