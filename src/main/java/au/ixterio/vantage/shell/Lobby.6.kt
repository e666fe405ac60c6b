package au.ixterio.vantage.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.Painted
import au.ixterio.vantage.theme.Theme
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.softShadow
import java.text.DecimalFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun Splash(b: Business, landed: () -> Unit, done: () -> Unit) {
    val land  = remember { Animatable(0f) }
    val ring  = remember { Animatable(0f) }
    val named = remember { Animatable(0f) }
    val fade  = remember { Animatable(1f) }

    // Keyed on the business id, so a new business restarts the whole sequence. done() runs only
    // after the fade-out has finished.
    LaunchedEffect(b.id) {
        // Calm motion skips the entrances and uses a shorter hold and fade.
        if (Motion.calm) {
            land.snapTo(1f); ring.snapTo(1f); named.snapTo(1f)
            delay(350)
            landed()
            fade.animateTo(0f, tween(200))
        } else {
            launch {
                // The second control point of 1.36 overshoots, so land.value briefly goes above 1.
                // Alpha is clamped below, but scale is not, so the mark pops slightly past full
                // size.
                land.animateTo(1f, tween(360, easing = CubicBezierEasing(0.34f, 1.36f, 0.52f, 1f)))
            }
            launch {
                delay(160)
                ring.animateTo(1f, tween(560, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)))
            }
            launch {
                delay(300)
                named.animateTo(1f, tween(430, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)))
            }
            // The last entrance ends at 730ms (named: 300 + 430). landed() therefore fires after
            // every animation has settled, and done() follows about 450ms later.
            delay(1150)
            landed()
            fade.animateTo(0f, tween(450))
        }
        done()
    }

    val p = Painted.belvedere(b.theme ?: Theme.house, AppSettings.dark)
    Box(modifier = Modifier.fillMaxSize().alpha(fade.value).background(p.paper),
        contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.offset(y = (-10).dp), verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(400.dp, 330.dp),
                contentAlignment = Alignment.Center) {
                val r = ring.value
                listOf(Triple(330, p.rule, 1f), Triple(236, p.ink3.copy(alpha = 0.35f), 1.5f))
                    .forEachIndexed { i, (sz, col, bw) ->
                        val start = 0.82f - i * 0.04f
                        val end   = 1f
                        // With r = 0.5, the outer ring (start 0.82) is drawn at 0.91 and the inner
                        // ring (start 0.78) at 0.89.
                        val scale = if (r >= 1f) end else start + (end - start) * r
                        Box(Modifier.size(sz.dp).scale(scale).alpha(r)
                            .border(bw.dp, col, CircleShape))
                    }
                val k = land.value
                Box(Modifier.size(164.dp).scale(0.9f + 0.1f * k).alpha(k.coerceIn(0f, 1f))
                        .softShadow(0.07f, 18f, 8f, 82.dp).background(p.sheet, CircleShape))
                Box(modifier = Modifier.scale(0.55f + 0.45f * k).alpha(k.coerceIn(0f, 1f)),
                    contentAlignment = Alignment.TopStart) {
                    BBusinessMark(b, 104f, scaled = false)
                }
            }
            val n = named.value
            T(b.name, Look.inter(40f, W.Black, -1f), p.ink,
                modifier = Modifier.padding(top = 20.dp).offset(y = (14 * (1 - n)).dp).alpha(n.coerceIn(0f, 1f)))
            if (b.line.isNotEmpty())
                T(b.line, Look.inter(16f), p.ink3,
                    modifier = Modifier.padding(top = 8.dp).alpha(n.coerceIn(0f, 1f)))
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────

fun hoursText(ms: Double): String {
    // Rounds to whole minutes first, so 59.6 minutes gives "1h 00m" and 65 minutes gives "1h 05m".
    val m = Math.round(ms / 60000).toInt()
    return if (m < 60) "${m}m" else "${m / 60}h ${"%02d".format(m % 60)}m"
}

fun money(n: Double): String =
    "$" + DecimalFormat(if (n == Math.rint(n)) "#,##0" else "#,##0.00").format(n)

fun agoText(ts: Double?): String {
    if (ts == null) return ""
    // ts is in milliseconds. Future times clamp to 0, giving "0m ago".
    val s = maxOf(0.0, System.currentTimeMillis() / 1000.0 - ts / 1000)
    return when {
        // Truncates rather than rounds, so 119 seconds gives "1m ago".
        s < 3600.0  -> "${(s / 60).toInt()}m ago"
        s < 86400.0 -> "${(s / 3600).toInt()}h ago"
        else        -> "${(s / 86400).toInt()}d ago"
    }
}
