package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
fun MEmpty(title: String, line: String) {
    // fillMaxWidth makes CenterHorizontally center both rows across the whole parent width rather
    // than within the widest child's width.
    Column(Modifier.fillMaxWidth().padding(vertical = sdp(40f)),
        verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.CenterHorizontally) {
        T(title, Look.inter(14f, W.Semibold), Look.ink2)
        T(line, Look.inter(13f), Look.ink3, textAlign = TextAlign.Center)
    }
}
