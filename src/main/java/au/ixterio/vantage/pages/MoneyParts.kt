package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.SF

@Composable
fun MBtn(title: String, icon: String? = null, main: Boolean = false, small: Boolean = false,
         bad: Boolean = false, onSheet: Boolean = false, off: Boolean = false,
         modifier: Modifier = Modifier, onClick: () -> Unit) {
  val (src, h) = rememberHover()
  // Branch order matters: main keeps the accent even when hovered, and the hover tint shows only
  // while not off, so an off button never changes on hover.
  val bg = when { main -> Look.accent; h && !off -> Look.rule2; onSheet -> Look.sheet; else -> MS.plate }
  // main outranks bad, so a main bad button still uses onAccent text.
  val col = when { main -> Look.onAccent; bad -> Look.bad; else -> Look.ink }
  // Main buttons skip the hover background, so hover dims them to 0.86 instead; off overrides both
  // at 0.45.
  Row(modifier.height(if (small) sdp(30f) else sdp(36f))
        .alpha(if (off) 0.45f else if (main && h) 0.86f else 1f)
        .background(bg, RoundedCornerShape(sdp(10f)))
        .press(!off, src, onClick)
        .padding(horizontal = if (small) sdp(11f) else if (main) sdp(14f) else sdp(13f)),
      horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
    icon?.let { SF(it, (if (small) 11.5f else 12.5f) * s, col) }
    T(title, Look.inter(if (small) 12.5f else 13.5f, W.Semibold), col, maxLines = 1, softWrap = false)
  }
}
