package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.max
import kotlin.math.min

// A counter row with a minus button, a value label and a plus button.

@Composable
private fun TCount(value: Int, range: IntRange = 1..40, suffix: String = "", step: Int = 1, set: (Int) -> Unit) {
    Row(Modifier.background(Look.rule, RoundedCornerShape(10.dp)), verticalAlignment = Alignment.CenterVertically) {
        // Minus clamps at range.first; with step 5, value 3 in 1..40 sets 1, and at 1 it keeps
        // sending 1.
        Box(Modifier.size(sdp(42f), sdp(44f)).press { set(max(range.first, value - step)) }, contentAlignment = Alignment.Center) {
            SF("minus", 14f * s, Look.ink2)
        }
        // A minimum width plus tabular digits keep both buttons from shifting as the value
        // changes.
        Box(Modifier.widthIn(min = sdp(56f)), contentAlignment = Alignment.Center) {
            T("$value$suffix", Look.inter(18f, W.Bold, tabular = true), Look.ink, maxLines = 1, wrap = false)
        }
        // Plus clamps at range.last the same way: value 38 with step 5 sets 40.
        Box(Modifier.size(sdp(42f), sdp(44f)).press { set(min(range.last, value + step)) }, contentAlignment = Alignment.Center) {
            SF("plus", 14f * s, Look.ink2)
        }
    }
}
