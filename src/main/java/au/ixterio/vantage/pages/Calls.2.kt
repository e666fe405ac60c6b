package au.ixterio.vantage.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s

// One sentence on what needs attention: calls that need a reply and people waiting to be called.
private fun sentence(l: PhoneListing?): String = when {
    l == null -> "Asking the box."
    !l.connected -> "No phone line yet. Connect one in Settings, Connected tools, Phone."
    else -> {
        val ask = l.queue.count { it.status == "waiting" } // waiting: needs an OK before calling.
        val calls = l.calls.count { it.needs }
        when {
            calls == 0 && ask == 0 -> "Nothing needs you."
            ask == 0 -> if (calls == 1) "One call needs you." else "$calls calls need you."
            calls == 0 -> if (ask == 1) "One person to call, waiting for your OK." else "$ask people to call, waiting for your OK."
            else -> "$calls call${if (calls == 1) "" else "s"} need${if (calls == 1) "s" else ""} you, and $ask to call."
        }
    }
}


/** The used share as a ring, tinted warn when low, with the percentage in the middle. */
@Composable
fun UsageRing(used: Double, low: Boolean, size: Float = 40f) {
    val ring = size * s
    // Clamping keeps the sweep within 0–360 and the label within 0–100%, so a share of 1.3 shows a
    // full ring and 100%.
    val arc = used.coerceIn(0.0, 1.0)
    val tint = if (low) Look.warn else Look.ink
    val track = Look.rule
    Box(Modifier.size(ring.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Stroke is 12% of the drawn width, and radius and arc bounds are inset by half a
            // stroke so the ring's outer edge touches the box. At 40 wide: stroke 4.8, radius
            // 17.6.
            val stroke = this.size.width * 0.12f
            drawCircle(track, radius = (this.size.width - stroke) / 2, style = Stroke(width = stroke))
            // The arc starts at the top (-90°) and runs clockwise.
            drawArc(
                tint, startAngle = -90f, sweepAngle = (360 * arc).toFloat(), useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
        // ring already includes s, so dividing by s passes the unscaled size (28% of the ring).
        T("${Math.round(arc * 100)}%", Look.inter(ring * 0.28f / s, W.Semibold, tabular = true), tint)
    }
}
