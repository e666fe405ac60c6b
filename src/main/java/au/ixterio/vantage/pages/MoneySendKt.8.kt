package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** A full-width row with a label on the left and the given content pushed to the right. */
@Composable
private fun KeyValueRow(key: String, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T(text = key, style = Look.inter(14f), color = Look.ink2, maxLines = 1)
        // The weighted spacer takes all leftover width, pushing the content to the right edge.
        // With spacedBy, the key and the content always sit at least 24 sdp apart, one 12 sdp gap
        // on each side of the spacer.
        Spacer(Modifier.weight(1f))
        content()
    }
}

/** Bold single-line value, ellipsized; falls back to the default ink colour when no tint is given. */
@Composable
private fun ValueText(text: String, tint: Color? = null) {
    // Capping the width at 420 sdp makes an overlong value ellipsize on one line rather than
    // taking the whole row.
    T(
        text = text,
        style = Look.inter(14.5f, W.Bold),
        color = tint ?: Look.ink,
        modifier = Modifier.widthIn(max = sdp(420f)),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
