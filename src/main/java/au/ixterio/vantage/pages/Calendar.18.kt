package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

// Card body for one calendar source on the connect page: a coloured dot, the name and its
// status, then either the connected account or the connect controls, and any problem text.
@Composable
private fun ColumnScope.connectSection(
  id: String,
  name: String,
  line: String,
  connected: BoxCalendar.Source?,
  scope: CoroutineScope,
  round: MutableState<Int>,
  problem: MutableState<Map<String, String>>,
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(12f.sdp()), horizontalAlignment = Alignment.Start) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.size(11.dp).background(BoxCalendar.colour(id), CircleShape))
      T(name, Look.inter(17f, W.Bold), Look.ink)
      Spacer(Modifier.weight(1f))
      if (connected != null && connected.connected)
        // A null health or "ok" counts as healthy, so a source that never reports health still
        // shows "Connected" in the good colour; any other value shows "Needs attention".
        T(if (connected.health == null || connected.health == "ok") "Connected" else "Needs attention", Look.inter(12.5f, W.Semibold), if (connected.health == null || connected.health == "ok") Look.good else Look.warn)
    }
    if (connected != null && connected.connected) {
      // Null parts are dropped before joining, so an account "a@b" with calendar "Work" reads a@b,
      // adds to "Work", and with both null the line is empty.
      T(listOfNotNull(connected.account, connected.calendar?.let { "adds to \"$it\"" }).joinToString(", "), Look.inter(13.5f), Look.ink2)
      // The "googlecalendar" source never gets a remove button here.
      if (id != "googlecalendar") Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        PillButton("Take it off", "minus.circle", onClick = remember(scope, id) { { connectSectionAction(id, scope, round) } })
      }
    } else {
      T(line, Look.inter(13.5f), Look.ink3)
      content()
    }
    // Problem text is looked up by id and shows whether or not the source is connected.
    problem.value[id]?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
  }
}
