package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun SaidLine(name: String, agent: Boolean, said: String, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
        // The fixed 80 name column makes each line's text start at the same point, so stacked
        // lines stay aligned.
        T(name, Look.inter(12.5f, W.Semibold), if (agent) Look.ink3 else Look.ink2, Modifier.width(sdp(80f)), 1)
        // Weight 1 gives the text all width left after the name column and the 10 gap.
        T(said, Look.inter(14.5f), color, Modifier.weight(1f))
    }
}
