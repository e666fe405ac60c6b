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
private fun WaitingOnYou(d: HomeData) {
  Row(Modifier.padding(bottom = sdp(4f)), Arrangement.spacedBy(sdp(7f)), Alignment.CenterVertically) {
    SF("hand.raised.fill", 10.5f * s, Look.warn)
    T("Waiting on you", Look.inter(12.5f, W.Semibold), Look.ink2)
    T(d.asks.size.toString(), Look.inter(12.5f, W.Semibold, numeric = true), Look.ink3)
  }
  // Only the first three asks get rows. The header count and the "more" line use the full list.
  d.asks.take(3).forEach { a ->
    Row(
      Modifier
        .fillMaxWidth()
        .height(sdp(34f))
        .hoverRow { Nav.go(PanelSection.Agents) },
      Arrangement.spacedBy(sdp(10f)),
      Alignment.CenterVertically,
    ) {
      AgentDot(a.agent)
      BasicText(
        buildAnnotatedString {
          withStyle(SpanStyle(Look.ink, fontWeight = FontWeight.SemiBold, fontFamily = inter)) { append(a.agent) }
          // A null topic drops the " · " separator too.
          a.topic?.let { withStyle(SpanStyle(Look.ink3)) { append(" · $it") } }
        },
        style = Look.inter(13.5f), softWrap = false, maxLines = 1,
      )
      // Only the question takes weight, so it alone shrinks and ellipsizes while the name, time
      // and chevron keep their width.
      T(a.question, Look.inter(13.5f), Look.ink2, Modifier.weight(1f), max = 1, ellipsis = TextOverflow.Ellipsis)
      T(whenText(a.ts), Look.inter(12f, numeric = true), Look.ink3, max = 1)
      SF("chevron.right", 9.5f * s, Look.ink3)
    }
  }
  // With 5 asks, this shows "and 2 more in Agents".
  if (d.asks.size > 3) {
    T(
      "and ${d.asks.size - 3} more in Agents", Look.inter(12.5f, W.Medium), Look.ink3,
      Modifier.height(sdp(26f)).press { Nav.go(PanelSection.Agents) },
    )
  }
}

@Composable
private fun AgentDot(name: String) {
  val c = agentColor(name)
  Box(Modifier.size(sdp(20f)).background(c.copy(alpha = 0.14f), CircleShape), contentAlignment = Alignment.Center) {
    // name must be non-empty; first() throws on an empty string.
    T(name.first().uppercase(), Look.inter(10.5f, W.Semibold), c)
  }
}

/** Compact relative time: "now" / "4m" / "2h" / "yest" / "3d". */
private fun whenText(ts: Double): String {
  // ts is in epoch seconds, so the current time is divided down to match. A future ts gives a
  // negative d, which shows as "now".
  val d = (System.currentTimeMillis() / 1000.0) - ts
  return when {
    d < 90 -> "now"
    d < 3600 -> "${(d / 60).toInt()}m"
    d < 86400 -> "${(d / 3600).toInt()}h"
    // Examples: 150s gives "2m", 7200s gives "2h", 100000s gives "yest", 259200s gives "3d".
    d < 172800 -> "yest"
    else -> "${(d / 86400).toInt()}d"
  }
}
