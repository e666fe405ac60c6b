package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// A surface card: a header row (optional icon, title, optional note and an
// optional tappable action on the right) above the caller's content.
@Composable
private fun StoreCard(
  title: String,
  icon: String?,
  note: String? = null,
  action: Pair<String, () -> Unit>? = null,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    Modifier.fillMaxWidth().bSurface(16.dp).padding(sdp(20f)),
    verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      if (icon != null) SF(icon, 13f * s, color = Look.ink3)
      T(title, Look.inter(15f, W.Bold, -0.1f), color = Look.ink, maxLines = 1)
      if (note != null) T(note, Look.inter(12.5f), color = Look.ink3, maxLines = 1)
      // The weight takes all leftover width, pushing the action to the right edge. Without an
      // action it only leaves empty space after the title and note.
      Spacer(Modifier.weight(1f))
      if (action != null) {
        // The label and arrow share one press modifier, so tapping either one runs the action's
        // callback.
        Row(
          Modifier.press(onClick = action.second),
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          T(action.first, Look.inter(12.5f, W.Semibold), color = Look.ink2)
          SF("arrow.right", 10f * s, color = Look.ink2)
        }
      }
    }
    // Content sits in the same column as the header, so the column's spacing also separates it
    // from the header row.
    content()
  }
}
