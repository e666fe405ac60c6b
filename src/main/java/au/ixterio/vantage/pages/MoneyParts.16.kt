package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
fun MCol(right: Boolean = false, content: @Composable () -> Unit) {
    // Both sides get the same inset; right only moves content to the end edge.
    Box(
      Modifier.padding(horizontal = sdp(12f)),
      contentAlignment = if (right) Alignment.CenterEnd else Alignment.CenterStart
    ) { content() }
  }

/** Header: (label, width, right-aligned). */
@Composable
fun MHead(cols: List<Triple<String, Float, Boolean>>) {
  MCols(widths = cols.map { it.second },
    Modifier.fillMaxWidth().padding(vertical = sdp(8f))
  ) {
    // Cells are emitted in cols order, matching the widths list above, so each label pairs with
    // its width by position.
    for ((t, _, right) in cols) MCol(right) {
      T(t, Look.inter(12f, W.Semibold), Look.ink3, maxLines = 1, softWrap = false)
    }
  }
}
