package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlin.math.max

/** Card body showing the kitchen's current order load against its limit, with an editor for the limit. */
@Composable
private fun KitchenLoadContent(
  full: Boolean,
  close: Boolean,
  load: Int,
  limit: Int,
  tone: Color,
  changing: MutableState<Boolean>,
  save: suspend (Int) -> String,
) {
  Column(verticalArrangement = Arrangement.spacedBy(sdp(12f)), horizontalAlignment = Alignment.Start) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      T("Kitchen load", Look.inter(12.5f, W.Medium), Look.ink3)
      Spacer(Modifier.weight(1f))
      // The same control opens and cancels the editor; "Keep" closes it without saving.
      T(
        if (changing.value) "Keep $limit" else "Change limit",
        Look.inter(12.5f, W.Semibold),
        Look.ink2,
        Modifier.press(onClick = remember { { changing.value = !changing.value } }),
      )
    }

    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      T(load.toString(), Look.inter(38f, W.Black, -1f, true), Look.ink)
      T("of $limit", Look.inter(20f, W.Bold), Look.ink3, Modifier.padding(bottom = sdp(5f)))
    }

    // Share of the limit already used, capped at a full bar
    val fraction = (load.toFloat() / max(1, limit)).coerceAtMost(1f)
    Box(
      Modifier.fillMaxWidth().height(sdp(12f)).background(Look.rule, RoundedCornerShape(6.dp)),
      contentAlignment = Alignment.TopStart,
    ) {
      // The bar fills the share of the width used: load 7 of limit 10 gives 70%. Dividing by
      // max(1, limit) keeps a limit of 0 from dividing by zero.
      Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(tone, RoundedCornerShape(6.dp)))
    }
    T(
      when {
        full -> "Full: Vee is pausing phone orders"
        close -> "One more order and the kitchen is full"
        load == 0 -> "Room for $limit orders."
        else -> "Room for ${limit - load} more"
      },
      Look.inter(13f, if (full || close) W.Semibold else W.Regular),
      if (full || close) tone else Look.ink3,
    )

    if (changing.value) {
      Box(Modifier.padding(top = sdp(4f))) {
        // Once save returns, the editor closes; if save throws, it stays open. Keying remember on
        // save rebuilds this wrapper when a new save arrives.
        LimitField(limit, remember<suspend (Int) -> String>(save) { { value -> save(value).also { changing.value = false } } })
      }
    }
  }
}
