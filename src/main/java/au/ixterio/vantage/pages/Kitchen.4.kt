package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.Instant

// A titled column of kitchen orders with an optional note, an empty-state box and one ticket per order.
@Composable
private fun RowScope.KitchenColumn(
  title: String,
  note: String?,
  orders: List<Kitchen.Order>,
  empty: String,
  now: Instant,
  busy: List<String>,
  tap: (Kitchen.Order, String) -> Unit,
) {
  // weight(1f) gives this column an equal share of the row with any other weighted siblings.
  Column(
    Modifier.weight(1f),
    verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    horizontalAlignment = Alignment.Start
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
      T(title, Look.inter(17f, W.Bold, -0.2f), Look.ink)
      // A zero count is dimmed to ink3, like the empty-state text.
      T("${orders.size}", Look.inter(17f, W.Black, mono = true), if (orders.isEmpty()) Look.ink3 else Look.ink)
      if (note != null) T(note, Look.inter(12.5f), Look.ink3, maxLines = 1)
    }
    if (orders.isEmpty()) {
      val edge = Look.rule2
      T(
        empty,
        Look.inter(13.5f),
        Look.ink3,
        modifier = Modifier
          .fillMaxWidth()
          // Dashed rounded outline around the empty-state text.
          .drawBehind {
            val r = 16.dp.toPx()
            val rad = CornerRadius(r, r)
            // drawBehind comes before padding, so the outline spans the full padded box, not just
            // the text.
            drawRoundRect(
              color = edge,
              cornerRadius = rad,
              style = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
              )
            )
          }
          .padding(sdp(16f))
      )
    }
    // key(o.id) ties each ticket's composition state to its order id, so a ticket keeps its state
    // when orders are added, removed or reordered; busy is matched by the same id.
    orders.forEach { o -> key(o.id) { KitchenTicket(o, now, busy.contains(o.id)) { a -> tap(o, a) } } }
  }
}
