/*
 * Draws a round initial badge for an agent name and formats a timestamp as a short relative label;
 * the two helpers share no state.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.theme.inter
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun AgentDot(name: String) {
  val c = agentColor(name)
  // The circle uses the letter's own color at 14% opacity, so a light tint sits behind a
  // full-strength initial.
  Box(Modifier.size(sdp(20f)).background(c.copy(alpha = 0.14f), CircleShape), contentAlignment = Alignment.Center) {
    T(name.first().uppercase(), Look.inter(10.5f, W.Semibold), c)
  }
}

/** Compact relative time: "now" / "4m" / "2h" / "yest" / "3d". */
private fun whenText(ts: Double): String {
  // ts is in epoch seconds, matching the millisecond clock divided by 1000; a future ts gives a
  // negative d and so "now".
  val d = (System.currentTimeMillis() / 1000.0) - ts
  return when {
    d < 90 -> "now"
    d < 3600 -> "${(d / 60).toInt()}m"
    // Truncates toward zero: d = 5000 gives 1.38, shown as "1h".
    d < 86400 -> "${(d / 3600).toInt()}h"
    // Ages from one to two days show "yest"; beyond that whole days are counted, so 200000 gives
    // "2d".
    d < 172800 -> "yest"
    else -> "${(d / 86400).toInt()}d"
  }
}
