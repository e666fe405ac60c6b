package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** One way to pay: an optional icon, a title and a line, with a check mark when on. */
@Composable
private fun Way(
    title: String,
    line: String,
    icon: String?,
    on: Boolean,
    modifier: Modifier = Modifier,
    tall: Boolean = false,
    onClick: () -> Unit
) {
    val (h, hovered) = rememberHover()
    // In tall mode no fixed height is set, so the row grows to fit its text, with 14 vertical
    // padding instead of the fixed 48 height. MS.field shows only when the row is neither on nor
    // hovered; otherwise MS.plate shows.
    Row(
        modifier
            .then(if (tall) Modifier else Modifier.height(sdp(48f)))
            .background(
                if (!on && !hovered) MS.field else MS.plate,
                RoundedCornerShape(sdp(12f))
            )
            .press(h, onClick)
            .padding(horizontal = sdp(if (tall) 16f else 12f), vertical = if (tall) sdp(14f) else 0.dp),
        verticalAlignment = if (tall) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(10f))
    ) {
        if (icon != null) SF(icon, 12f * s, Look.ink)
        // Weight 1 gives the text all leftover width, keeping the check mark at the far end and
        // making long text ellipsize.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(if (tall) sdp(6f) else 0.dp)
        ) {
            T(
                title, Look.inter(if (tall) 14f else 13f, W.Bold),
                Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Only tall rows let the line wrap to a second line.
            T(
                line, Look.inter(if (tall) 12.5f else 11.5f),
                Look.ink3,
                maxLines = if (tall) 2 else 1, overflow = TextOverflow.Ellipsis
            )
        }
        // An off row draws no check mark, so its text gets that width.
        if (on) Box(
            Modifier.size(sdp(if (tall) 20f else 18f)).background(Look.ink, CircleShape),
            Alignment.Center
        ) { SF("checkmark", 8f * s, Look.sheet) }
    }
}
