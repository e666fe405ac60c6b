package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.sdp

// ─── Shared parts ─────────────────────────────────────────────────────────────

@Composable
fun MChip(title: String, on: Boolean, onSheet: Boolean = false, onClick: () -> Unit) {
    // src is also passed to press below, so hover and press share one interaction source.
    val (src, hover) = rememberHover()
    Box(
        modifier = Modifier
            .height(sdp(32f))
            .background(
                when {
                    // Branch order sets priority: a selected chip keeps the accent even when
                    // hovered, and hover outranks the onSheet background.
                    on -> Look.accent
                    hover -> Look.rule2
                    onSheet -> Look.sheet
                    else -> MS.plate
                }, RoundedCornerShape(sdp(9f))
            )
            .press(
                interactionSource = src,
                onClick = onClick,
            )
            .padding(horizontal = sdp(11f)),
        contentAlignment = Alignment.Center,
    ) {
        // One unwrapped line, so a long title widens the chip instead of breaking.
        T(
            title,
            Look.inter(12.5f, W.Semibold),
            color = if (on) Look.onAccent else Look.ink2,
            maxLines = 1,
            softWrap = false
        )
    }
}
