package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Side card: a small label, a value and an optional extra line.
@Composable
fun MSideCard(small: String, value: String, line: String = "", big: Boolean = true) {
    Column(
        Modifier.fillMaxWidth().background(MS.field, RoundedCornerShape(sdp(14f))).padding(horizontal = sdp(18f), vertical = sdp(14f)),
        verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
        T(small, Look.inter(12f), Look.ink3, maxLines = 1)
        // big picks 22 black mono with -0.5 tracking; false drops to 14 bold. Either way one line
        // with ellipsis.
        T(value, if (big) Look.inter(22f, W.Black, tracking = -0.5f, mono = true) else Look.inter(14f, W.Bold),
            Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The empty default adds no third row, and spacedBy then adds no gap for it. Unlike the
        // other rows, this one has no line cap.
        if (line.isNotEmpty()) T(line, Look.inter(12.5f), Look.ink3)
    }
}
