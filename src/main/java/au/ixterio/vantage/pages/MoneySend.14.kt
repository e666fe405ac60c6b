package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * Shows exactly one of three layouts: same first, then unchecked, then checked. The early returns
 * keep them exclusive.
 */
@Composable
private fun PayIDActions(
  typed: String,
  named: Boolean,
  readable: Boolean,
  same: Boolean,
  checked: Boolean,
  ticked: Boolean,
  busy: Boolean,
  flip: () -> Unit,
  cont: () -> Unit,
  save: (Boolean) -> Unit,
) {
  // Save passes false here because no confirmation tick is asked for.
  if (same) {
    Box(Modifier.padding(top = sdp(18f))) {
      MBtn(
        label = if (busy) "Saving…" else "Save", dark = true,
        disabled = !named || busy, onClick = remember(save) { { save(false) } },
      )
    }
    T("Nothing is paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
    return
  }
  if (!checked) {
    Box(Modifier.padding(top = sdp(18f))) {
      MBtn(
        label = "Continue", dark = true,
        disabled = !named || !readable || busy, onClick = cont,
      )
    }
    T("Nothing is saved or paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
    return
  }
  // An empty typed name makes the label say "theirs".
  AmberTick(
    "Airwallex can't show whose name this PayID is in. Money sent to the wrong PayID may not come back.",
    "I've confirmed this PayID is " + (if (typed.isEmpty()) "theirs" else "$typed's"),
    ticked, flip,
  )
  Box(Modifier.padding(top = sdp(14f))) {
    // Only busy and the tick gate this button; named and readable aren't rechecked. save gets
    // true.
    MBtn(
      label = if (busy) "Saving…" else "Save", dark = true,
      disabled = busy || !ticked, onClick = remember(save) { { save(true) } },
    )
  }
  T("Nothing is paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
}
