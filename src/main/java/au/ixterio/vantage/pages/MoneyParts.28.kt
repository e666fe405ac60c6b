package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable fun MButtons(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.padding(top = sdp(12f)), Arrangement.spacedBy(sdp(8f)), Alignment.CenterVertically) { content() }
}

/** Thin progress bar, clamped 0..1; switches to the warning colour from 80 %. */
@Composable fun MBar(fraction: Float, modifier: Modifier = Modifier) {
    // fillMaxWidth only accepts 0..1, so out-of-range input is clamped first. NaN passes through
    // the clamp unchanged, but it then fails the f > 0f test and no fill is drawn.
    val f = fraction.coerceIn(0f, 1f)
    val fill = if (f >= 0.8f) Look.warn else Look.live
    Box(
        modifier.fillMaxWidth().height(sdp(5f)).background(MS.plate, RoundedCornerShape(sdp(3f))),
        contentAlignment = Alignment.TopStart,
    ) {
        // At zero no fill box is composed, so only the plate shows.
        if (f > 0f) Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(fill, RoundedCornerShape(sdp(3f))))
    }
}

/**
 * Always one line: long text ends in an ellipsis instead of wrapping.
 */
@Composable fun MDim(t: String, modifier: Modifier = Modifier) =
    T(t, Look.inter(13.5f), Look.ink3, modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)
