package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// The TStepper composable: a row with a back button, the label
// and an ahead button.
@Composable
private fun TStepper(label: String, back: () -> Unit, ahead: () -> Unit) {
    Row(
        Modifier.background(Look.rule, RoundedCornerShape(10.dp)),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // Fixed-size tap target that calls back; the ahead box below mirrors it.
        Box(
            Modifier
                .size(sdp(40f), sdp(44f))
                .press { back() },
            Alignment.Center
        ) {
            SF("chevron.left", 14f * s, Look.ink2)
        }
        // The minimum width and tabular figures keep both buttons from shifting as the label
        // changes, as long as it fits within that width.
        Box(Modifier.widthIn(min = sdp(110f)), Alignment.Center) {
            // Held to one unwrapped line so a long label never adds height to the row.
            T(label, Look.inter(16f, W.Semibold, tabular = true), Look.ink, maxLines = 1, softWrap = false)
        }
        Box(
            Modifier
                .size(sdp(40f), sdp(44f))
                .press { ahead() },
            Alignment.Center
        ) {
            SF("chevron.right", 14f * s, Look.ink2)
        }
    }
}
