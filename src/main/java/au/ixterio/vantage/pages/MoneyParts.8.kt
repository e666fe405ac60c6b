package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable fun MHint(text: String, warn: Boolean = false) {
    Row(modifier = Modifier.padding(top = sdp(6f)), horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.Top) {
        // Rows align to the top, so this padding lowers the icon to sit beside the first line of a
        // wrapped hint; warn recolours icon and text together.
        SF("info.circle", 10.5f * s, if (warn) Look.warn else Look.ink3, Modifier.padding(top = sdp(2f)))
        T(text, Look.inter(12.5f), if (warn) Look.warn else Look.ink3)
    }
}

@Composable fun MLab(text: String, first: Boolean = false) {
    // Only the first label drops the top gap, so a section starts flush while later labels keep
    // sdp(14f) between groups.
    T(text, Look.inter(12.5f, W.Semibold), Look.ink2, Modifier.padding(top = if (first) 0.dp else sdp(14f), bottom = sdp(6f)))
}

@Composable private fun MFig(label: String, value: String, valueColor: Color = Look.ink, valueSize: Float = 16f, caption: String = "", captionColor: Color = Look.ink3) {
    Column(Modifier.widthIn(min = sdp(84f))) {
        T(label, Look.mono(9.5f), Look.ink3)
        T(value, Look.mono(valueSize, W.Bold), valueColor, Modifier.padding(top = sdp(1f)))
        // An empty caption adds no row or padding.
        if (caption.isNotEmpty()) T(caption, Look.inter(11.5f), captionColor, Modifier.padding(top = sdp(2f)))
    }
}
