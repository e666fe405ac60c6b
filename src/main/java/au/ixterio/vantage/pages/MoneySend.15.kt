package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

@Composable
private fun ClientMatches(
  list: List<MoneySend.Client>,
  enabled: Boolean,
  pick: (MoneySend.Client) -> Unit,
) {
  // Nothing is shown when no clients match.
  if (list.isEmpty()) return
  T(
    "From Clients",
    Look.inter(13f, W.Bold),
    Look.ink3,
    Modifier.padding(start = sdp(10f), top = sdp(16f), bottom = sdp(4f)),
  )
  // Each row's click handler is remembered per pick and client, so it is rebuilt only when either
  // changes. A client with no first PayID still gets the "PayID " label with nothing after it.
  list.forEach { c ->
    WhoRow(
      null,
      c.title,
      "PayID " + (c.first?.shown ?: ""),
      leading = { PayeeFace(c.title, 46f) },
      enabled = enabled,
      onClick = remember(pick, c) { { pick(c) } },
    )
  }
}

@Composable
private fun TransfersCard(tl: List<MoneySend.Transfer>, open: () -> Unit) {
  // The top padding comes before the shadow and background, so it adds space above the card. The
  // last padding sits inside the rounded sheet.
  Row(
    modifier =
      Modifier.padding(top = sdp(12f))
        .fillMaxWidth()
        .softShadow(0.08f, 36f, 10f, sdp(18f))
        .background(Look.sheet, RoundedCornerShape(sdp(18f)))
        .padding(sdp(18f)),
    horizontalArrangement = Arrangement.spacedBy(sdp(16f)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    PayeeFace("", 52f, accessory = "arrow.up.right")
    // Weight 1 lets the text take the leftover width, keeping the Open button at the row's end.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
      T(
        "Recent transfers",
        Look.inter(16f, W.Bold),
        Look.ink,
      )
      T(
        "Where each payment is up to, read from the bank. " + transfersLine(tl) + ".",
        lined(12.5f),
        Look.ink3,
      )
    }
    MBtn("Open") { open() }
  }
}
