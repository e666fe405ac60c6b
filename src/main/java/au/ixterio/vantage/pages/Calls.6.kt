package au.ixterio.vantage.pages

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.max
import kotlinx.coroutines.delay

/** The blinking dot shown on a live call. */
@Composable
fun CallLiveDot() {
    val t = rememberInfiniteTransition()
    val k by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearOutSlowInEasing)))
    // With Motion.calm the ring stays still at radius r and alpha 0.6.
    val p = if (Motion.calm) 0f else k
    Box(modifier = Modifier.size(sdp(9f)), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(sdp(9f))) {
            val r = size.width / 2f

            // The ring grows from r to 2.2r and fades from alpha 0.6 to 0 in each 1400 ms cycle.
            drawCircle(
                color = Look.live.copy(alpha = 0.6f * (1f - p)),
                radius = r * (1f + 1.2f * p),
                style = Stroke(width = 5.dp.toPx() * s)
            )

            // Drawn last, so the solid dot covers the inner half of the ring's stroke.
            drawCircle(Look.live, radius = r)
        }
    }
}

/** The running elapsed time of a call, ticking once a second. */
@Composable
fun LiveClock(since: Double) {
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, this loop starts once and is cancelled when the clock leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // since must be epoch milliseconds; a future start clamps to 0. Minutes don't roll into hours:
    // 3725 s shows "62:05".
    val secs = max(0L, (now - since.toLong()) / 1000)
    T("%d:%02d".format(secs / 60, secs % 60), Look.inter(12.5f, weight = W.Semibold, tabular = true), Look.ink2)
}
