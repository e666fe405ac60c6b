package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * Padding is applied last, so the highlight and the press target cover the padded row.
 */
@Composable
private fun CallRow(c: Call, on: Boolean, open: () -> Unit) = Row(
    Modifier.fillMaxWidth()
        .background(if (on) Look.paper else Color.Transparent)
        .press { open() }
        .bottomRule()
        .padding(horizontal = sdp(14f), vertical = sdp(11f)),
    horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top,
) {
    // dot marking calls that need attention
    Box(Modifier.padding(top = sdp(6f)).size(sdp(7f))
        .background(if (c.needs) Look.warn else Color.Transparent, CircleShape))
    // Because the dot is transparent rather than removed, this column starts at the same x on
    // every row.
    Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
            if (c.outgoing) SF("arrow.up.right", 10.5f * s, Look.ink3)
            // Weight gives the name only the width left after the time, so a long name is
            // ellipsized rather than pushing the time out.
            T(c.who, style = Look.inter(14f, if (c.needs) W.Semibold else W.Medium), color = Look.ink,
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Tabular figures keep digits the same width, so times line up across rows.
            T(Phone.`when`(c.at), style = Look.inter(12f, tabular = true), color = Look.ink3, maxLines = 1)
        }
        T(c.wanted, style = Look.inter(12.5f, W.Medium),
            color = if (c.needs) Look.ink2 else Look.ink3)
        (c.messages.firstOrNull()?.message ?: c.summary)?.let {
            // Shows the first message, or the summary if there are no messages; nothing is drawn
            // when both are null.
            T(it, style = Look.inter(12.5f), color = Look.ink3,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
