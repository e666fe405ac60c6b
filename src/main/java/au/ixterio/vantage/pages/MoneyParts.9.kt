package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** Selectable option row with a title, an optional line and a check mark when on. */
@Composable
fun MOpt(title: String, line: String?, on: Boolean, onClick: () -> Unit) {
    // src is also passed to press below, so hover is read from the same source that takes the
    // clicks.
    val (src, hover) = rememberHover()
    Box(
        Modifier.fillMaxWidth().padding(top = sdp(10f))
            .background(if (on || hover) MS.plate else MS.field, RoundedCornerShape(sdp(14f)))
            .press(src = src, onClick = onClick)
            .padding(start = sdp(18f), top = sdp(15f), end = sdp(48f), bottom = sdp(15f))
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(sdp(4f)),
        ) {
            T(title, Look.inter(14.5f, W.Bold), Look.ink)
            // A null line drops the second row, so no 4dp gap is added.
            if (line != null) T(line, Look.inter(12.5f), Look.ink3)
        }
        if (on) {
            // TopEnd sits at the text's 48dp end padding; shifting right by 32 puts the 20dp
            // circle in that padding, 12dp past the text and 16dp from the row's outer edge.
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = sdp(32f)).size(sdp(20f))
                    .background(Look.ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) { SF("checkmark", 8.5f * s, Look.sheet) }
        }
    }
}
