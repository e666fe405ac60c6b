/*
 * Two composables for money displays. MBig puts a large amount, an optional smaller value and an
 * optional pill in one vertically centred row. MBarName shows a bar label with an optional pill.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlin.Pair

// Large amount, struck through when off, with an optional secondary value and a pill.
@Composable
fun MBig(
    text: String,
    off: Boolean = false,
    per: String? = null,
    pill: Pair<String, MKind>? = null,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
        // When off, a strike-through is added by copying the base style and the colour drops to
        // ink3. One line with an ellipsis keeps a long amount from wrapping.
        T(
            text = text,
            style = Look.inter(30f, W.Black, track = -0.9f, flush = true)
                .let { if (off) it.copy(textDecoration = TextDecoration.LineThrough) else it },
            color = if (off) Look.ink3 else Look.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (per != null) {
            T(per, Look.inter(16f, W.Semibold), Look.ink3, maxLines = 1)
        }
        // The pill's string and MKind go to MSt in pair order.
        if (pill != null) MSt(pill.first, pill.second)
    }
}

// Bar label with an optional pill.
@Composable
fun MBarName(text: String, pill: Pair<String, MKind>? = null) {
    // Without a Row, the label and pill are laid out by the caller's container.
    T(
        text,
        Look.inter(17f, W.Black, track = -0.3f),
        Look.ink,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    if (pill != null) MSt(pill.first, pill.second)
}
