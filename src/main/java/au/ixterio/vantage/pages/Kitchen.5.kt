/*
 * Renders a kitchen-load card that picks a tone from load against limit and shows it on an icon, a
 * status line and a progress bar. One remembered flag switches the bottom row between a capacity
 * button and a stepper. Pressing the button shows the stepper, and the stepper's callback hides it
 * again and passes the chosen number to save.
 */
package au.ixterio.vantage.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.Bar
import au.ixterio.vantage.ui.Gap
import au.ixterio.vantage.ui.Icn
import au.ixterio.vantage.ui.SDstepper
import au.ixterio.vantage.ui.T

// Card showing how many orders the kitchen holds against its limit; the tone turns
// from good to warn one order before the limit, and to bad once it is reached.
@Composable
private fun KitchenLoad(load: Int, limit: Int, save: suspend (Int) -> String) {
    // remember keeps the flag across recompositions, so the stepper stays open while load changes.
    val changing    = remember { mutableStateOf(false) }
    val full        = load >= limit
    // With limit 5, load 4 is close and load 5 is full.
    val close       = !full && load >= limit - 1
    val tone        = if (full) Look.bad else if (close) Look.warn else Look.good
    BCard(22f) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icn("bowl", tone, 24.dp); Gap()
            Column(Modifier.weight(1f)) {
                T("Kitchen load", color = Look.ink, quiet = true)
                Gap(2.dp); T("$load of $limit orders", title = true)
                T(when { full -> "Full: new orders are auto-rejected"
                         close -> "One more order fills the kitchen"
                         else -> "Kitchen has room" }, color = tone, quiet = true)
            }
        }
        Gap(10.dp)
        // The limit check avoids dividing by zero; load 3 of limit 4 fills 0.75.
        Bar(if (limit > 0) load / limit.toFloat() else 0f, tone, h = 10.dp)
        Gap(10.dp)
        AnimatedVisibility(visible = changing.value) {
            // The stepper starts from the current load, and the flag is cleared before save runs.
            SDstepper(load) { n -> changing.value = false; save(n) }
        }
        AnimatedVisibility(visible = !changing.value) {
            OutlinedButton({ changing.value = true }, Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp)) { T("Change kitchen capacity") }
        }
    }
}
