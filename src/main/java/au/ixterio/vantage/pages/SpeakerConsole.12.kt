package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

// Sound board panel: a header row with a show-all toggle, then the sound buttons in rows of three.
@Composable
private fun board(
  showAllSounds: MutableState<Boolean>,
  scope: CoroutineScope, state: MutableState<SpeakerState>, draggingVolume: MutableState<Boolean>, volume: MutableState<Double>, problem: MutableState<String?>, st: SpeakerState,
) {
  // Keeps the soundboard's order and drops ids with no library entry. A repeated id gives a
  // repeated button.
  val items = st.soundboard.mapNotNull { sdId -> st.library.firstOrNull { it.id == sdId } }
  // Collapsed view shows the first 12, which is four full rows of three.
  val shown = if (showAllSounds.value) items else items.take(12)
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
      // The count is of all resolved sounds, not just those shown.
      heading("Sound board", items.size); Spacer(Modifier.weight(1f))
      // The toggle only appears when there are more than 12 sounds; otherwise everything is
      // already shown.
      if (items.size > 12) T(if (showAllSounds.value) "Show less" else "See all", Look.inter(13f, W.Medium), Look.ink3, modifier = Modifier.press { showAllSounds.value = !showAllSounds.value })
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // An empty board draws no rows.
      shown.chunked(3).forEach { row ->
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          row.forEach { item ->
            val playing = st.title == item.title && st.state == "PLAYING"
            // Playing is matched by title, not id, so sounds sharing a title all highlight
            // together.
            Box(Modifier.weight(1f).height(sdp(58f)).press { playSound(item, scope, state, draggingVolume, volume, problem) }.background(if (playing) Look.accent else Look.sunk, RoundedCornerShape(12.dp)).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) { T(item.title, Look.inter(13f, W.Semibold).copy(textAlign = TextAlign.Center).ltr(), if (playing) Look.onAccent else Look.ink, maxLines = 2, overflow = TextOverflow.Ellipsis) }
          }
          // Pad a short last row so its buttons keep the same width
          repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}
