package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable private fun Op(icon: String, title: String, set: Boolean, onClick: () -> Unit) {
    // The set flag picks the accent background here and onAccent for both icon and title, so all
    // three change together.
    Row(Modifier.height(sdp(38f)).background(if (set) Look.accent else Look.paper, CircleShape).press(onClick = onClick).padding(horizontal = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
        SF(icon, 13f * s, if (set) Look.onAccent else Look.ink2)
        T(title, Look.inter(13.5f, W.Bold), if (set) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false)
    }
}

@Composable private fun BigBtn(title: String, off: Boolean = false, quiet: Boolean = false,
                                height: Float = 56f, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // When off, the button dims to 40% opacity and passes enabled = false to press, so it stays
    // visible at the same size.
    Box(modifier.height(sdp(height)).alpha(if (off) .4f else 1f)
        .background(if (quiet) Look.plate else Look.accent, RoundedCornerShape(sdp(14f))).press(enabled = !off, onClick = onClick),
        contentAlignment = Alignment.Center) {
        // Buttons at the default height of 56 or taller get 16 text, and shorter ones get 15, e.g.
        // height 48 gives 15.
        T(title, Look.inter(if (height >= 56f) 16f else 15f, W.Bold),
            if (quiet) Look.ink else Look.onAccent, maxLines = 1, softWrap = false)
    }
}
