package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.agoText
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun SystemsLine(d: HomeData) {
    val up = d.services.count { it.state == "up" }
    val failing = d.services.count { it.failing }
    val n = d.services.size
    // Order matters: the empty case comes first so it never reads "All 0 systems up", and any
    // failing service outranks the up count. The last branch covers services that are neither "up"
    // nor failing.
    val line = when {
        n == 0 -> "No systems watched"
        failing > 0 -> "$failing of $n not answering"
        up == n -> "All $n systems up"
        else -> "$up of $n systems up, none down"
    }
    // The whole row opens Systems, with no ripple or press feedback.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(9f)), modifier = Modifier.clickable(interactionSource = null, indication = null) { Nav.go(PanelSection.Systems) }) {
        Box(Modifier.size(sdp(7f)).background(if (failing > 0) Look.bad else Look.good, CircleShape))
        T(line, Look.inter(14f, W.Medium), color = Look.ink, maxLines = 1)
        Pulse.loadedAt?.let { at ->
            val ago = if (System.currentTimeMillis() - at < 60_000) "just now" else agoText(at.toDouble())
            T("\u00b7 checked $ago", Look.inter(13.5f), color = Look.ink3, maxLines = 1)
        }
    }
}

private @Composable fun ChatMark(size: Float) {
    Box(
        Modifier.size(sdp(size)).clip(Look.shape(22f))
            .background(androidx.compose.ui.graphics.Brush.linearGradient(listOf(androidx.compose.ui.graphics.Color(0xFF5EC8B6), Look.accent))),
        contentAlignment = Alignment.Center
    ) {
        // The letter scales with the mark: size 40 gives 14.4.
        T("G", Look.inter(size * 0.36f, W.Bold, 0f), color = androidx.compose.ui.graphics.Color(0xFF0A2A28))
    }
}
