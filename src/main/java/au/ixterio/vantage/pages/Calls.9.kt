/*
 * Decides which timed line is active at a position, and draws a titled rounded card around content
 * supplied by the caller; the two pieces share no state.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// True when line i has started at or before position and the next timed line has not yet started.
private fun current(lines: List<Line>, i: Int, position: Double): Boolean {
    // Untimed lines are never current.
    val t = lines[i].sec ?: return false
    if (t > position) return false
    val next = lines.drop(i + 1).firstNotNullOfOrNull { it.sec }
    // With no later timed line, this line stays current for any position from its start on.
    return if (next != null) position < next else true
}

@Composable
internal fun Block(title: String, icon: String, content: @Composable ColumnScope.() -> Unit) {
    // Padding and spacing scale through sdp; the 12.dp corner radius does not.
    Column(Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(12.dp)).padding(sdp(14f)), verticalArrangement = Arrangement.spacedBy(sdp(6f)), horizontalAlignment = Alignment.Start) {
        // Header row: the icon is sized 12f times s, and both icon and title use Look.ink3.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) { SF(icon, 12f * s, Look.ink3); T(title, Look.inter(12.5f, W.Semibold), Look.ink3) }
        content()
    }
}
