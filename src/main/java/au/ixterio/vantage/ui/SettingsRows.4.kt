package au.ixterio.vantage.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

/** Tappable link row: a leading slot, title + optional detail,
 *  and a trailing slot before the disclosure chevron.
 *  Builds on [press] + [bottomRule] + [sdp]. */
@Composable
fun SetLinkRow(
    title: String,
    detail: String? = null,
    action: () -> Unit,
    lead: @Composable () -> Unit = {},
    tail: @Composable () -> Unit = {},
) {
    // press comes before heightIn and padding, so it covers the whole padded row, and the 54
    // minimum height includes the 11 vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .bottomRule(Look.rule)
            .press(onTap = action)
            .heightIn(min = sdp(54f))
            .padding(vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lead()
        // The weight takes all leftover width, pushing tail and chevron to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            T(title, Look.inter(14.5f, W.Medium), Look.ink)
            // A null detail leaves the title alone, with no blank second line.
            detail?.let { T(it, Look.inter(12.5f), Look.ink3) }
        }
        tail()
        SF("chevron.right", 11.5f * s, Look.ink3)
    }
}
