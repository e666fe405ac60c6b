package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** A rounded note row: the tool's connector logo beside a tinted line of text. */
@Composable
private fun Note(tool: MoneyAccounts.Tool, text: String, tint: Color,
                 modifier: Modifier) {
    // Top alignment keeps the logo level with the first line when the text wraps.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(Look.paper, RoundedCornerShape(sdp(16f)))
            .padding(sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.Top,
    ) {
        ConnectorLogo(tool.kind, sdp(20f))
        T(text, lined(13.5f), tint)
    }
}

/**
 * The fade state of one staggered column of the page: its opacity and its
 * vertical offset. When [calm] is set the stagger delay [d] is skipped.
 */
private fun pageFade(
    tm: Double,
    at: Double,
    calm: Boolean,
    d: Double,
): Pair<Float, Float> {
    // When calm, the stagger delay is dropped so every column shares the start time at; calm is
    // also passed on so the fade itself can differ.
    return RingMath.fade(tm, at + (if (calm) 0.0 else d), calm)
}

/** A column of the page, offset by [y] plus its fade offset and faded in. */
private fun Modifier.pageFadeModifier(
    tm: Double,
    at: Double,
    calm: Boolean,
    y: Float,
    d: Double,
): Modifier {
    val (a, dy) = pageFade(tm, at, calm, d)
    // The fixed y and the fade offset dy are summed before scaling through sdp, so both are in the
    // same unscaled units.
    return offset(y = sdp(y + dy)).alpha(a)
}

// Segment bounds for the eased base value.
private const val SETTLE_MS: Double = 350.0
/**
 * The eased segment is scaled by 0.8.
 */
private const val D: Double = 1500.0
private fun easedBase(x: Double): Double =
    0.8 * RingMath.eo(RingMath.seg(x, SETTLE_MS, D))
