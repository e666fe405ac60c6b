package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press

// ═════════════════════════════════════════════════════════════════════════════════════════
// fieldset chrome
// ═════════════════════════════════════════════════════════════════════════════════════════

@Composable
fun <V> PillChoice(label: String, options: List<Pair<String, V>>, value: V, set: (V) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Eyebrow(label)
        Row(modifier = Modifier.background(Look.paper, CircleShape).border(1.dp, Look.rule2, CircleShape).padding(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            options.forEach { (w, v) ->
                val on = v == value
                // Each option is 30dp tall; with the 3dp track padding the whole control is 36dp.
                // Tapping calls set even when the option is already selected.
                Box(Modifier.height(30.dp).background(if (on) Look.accent else Color.Transparent, CircleShape).press { set(v) }.padding(horizontal = 13.dp), contentAlignment = Alignment.Center) {
                    T(w, Look.inter(12.5f, if (on) W.Bold else W.Medium), color = if (on) Look.onAccent else Look.ink2, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Header row with the eyebrow on the left and an optional composable pushed to the right edge.
 */
@Composable
private fun PageHead(eyebrow: String, right: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the eyebrow take all leftover width, so the right slot sits at the end
        // of the row rather than beside the label.
        Eyebrow(eyebrow, color = Look.accent, modifier = Modifier.weight(1f))
        if (right != null) right()
    }
}

// ═════════════════════════════════════════════════════════════════════════════════════════
// P7 nearby
// ═════════════════════════════════════════════════════════════════════════════════════════

private data class NearbyPin(val i: Int, val y: Int, val sx: Int, val sy: Int, val ex: Int, val ey: Int)
