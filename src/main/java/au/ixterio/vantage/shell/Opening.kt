package au.ixterio.vantage.shell

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.Painted
import au.ixterio.vantage.theme.Theme
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.T

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/** Colours of the mark drawn for the opening: ink plate, dim band, lit band. */
private val markInk = Color(0.055f, 0.055f, 0.055f)
private val bandOff = Color(0.17f, 0.17f, 0.17f)
private val bandLit = Color(0.62f, 0.91f, 0.44f)

/** Time (seconds) at which the mark and wordmark are fully locked up. */
private const val LOCKED_UP = 2.35

private fun clamp(x: Double) = x.coerceIn(0.0, 1.0)
/**
 * Maps t from [a, b] onto 0..1 and clamps it. For example, span(1.65, 1.35, 1.95) = 0.5.
 */
private fun span(t: Double, a: Double, b: Double) = clamp((t - a) / (b - a))
private fun out(x: Double) = 1 - (1 - x) * (1 - x) * (1 - x)
private fun inOut(x: Double) = if (x < 0.5) 4 * x * x * x else 1 - (-2 * x + 2).let { it * it * it } / 2
/** Spring overshoot easing. */
private fun pop(x: Double): Double =
    if (x <= 0.0) 0.0 else 1 + 2.70158 * (x - 1).let { it * it * it } + 1.70158 * (x - 1) * (x - 1)
private fun mix(a: Double, b: Double, k: Double) = a + (b - a) * k

private const val BIG = 108f
private const val WORD = 56f

/** The opening motion: the mark appears centred, its band lights, the three keys pop in,
 *  then the mark slides left while the wordmark is wiped in beside it, and the whole
 *  lockup fades out. Every value is a pure function of one stopwatch `t`; a non-null
 *  [fixed] pins `t` and runs no clock. */
@Composable
fun LiveOpening(fixed: Double? = null, done: () -> Unit) {
    var t by remember { mutableStateOf(fixed ?: 0.0) }
    val length = LOCKED_UP + 0.45
    if (fixed == null) {
        LaunchedEffect(Unit) {
            if (Motion.calm) {                                     // reduced motion: jump to the lockup
                t = LOCKED_UP
                // Waits one frame so the locked-up lockup is drawn before the pause and the
                // hand-off.
                withFrameNanos { }
                delay(300)
                done()
                return@LaunchedEffect
            }
            // Measures time from the first frame, not from composition, so a slow first frame does
            // not skip the opening motion.
            val start = withFrameNanos { it }
            while (isActive) {
                val now = withFrameNanos { it }
                t = (now - start) / 1e9
                // done() runs once, when t first reaches length (2.8 s), and the loop then stops.
                if (t >= length) {
                    done()
                    break
                }
            }
        }
    }
    val house = Painted.belvedere(Theme.house, AppSettings.dark)
    var area by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // Stays 1 until 2.35 s, then falls to 0 at 2.8 s. For example, t = 2.575 gives 0.5.
    val lift = 1 - span(t, LOCKED_UP, length)                     // whole lockup fades out at the end
    Box(
        Modifier.fillMaxSize()
            .onSizeChanged { area = it }
            .alpha(lift.toFloat())
            .background(house.paper),
    ) {
        // Before the first measure the area is zero, so nothing is drawn until real positions can
        // be worked out.
        if (area.width == 0) return@Box
        val w = with(density) { area.width.toDp().value }
        val h = with(density) { area.height.toDp().value }
        val s = Look.scale
        val wordW = 220f * s
        val gap = 18f
        // The mark starts centred, then slides left so mark and wordmark together sit centred.
        val lock = inOut(span(t, 1.35, 1.95))                         // mark slides to lockup position
        val cx = w / 2
        val cy = h / 2 - 24
        // The mark's centre once the group is centred. At scale 1 the group is 108 + 18 + 220 =
        // 346 wide, so lockX = cx − 173 + 54 = cx − 119.
        val lockX = cx - (BIG + gap + wordW) / 2 + BIG / 2
        val boxX = mix(cx.toDouble(), lockX.toDouble(), lock).toFloat()
        // The wordmark's left edge follows the mark's right edge plus the gap while the mark
        // slides.
        val wordLeft = boxX + BIG / 2 + gap

        // Wordmark reveal, starting as the mark settles.
        val reveal = out(span(t, 1.45, 2.05)).toFloat()

        // The lockup grows by up to 4% as it fades out.
        Box(Modifier.fillMaxSize().scale((1 + 0.04 * (1 - lift)).toFloat())) {
            // Wordmark, wiped in by a growing clipped width.
            Box(
                Modifier.offset {
                    with(density) { IntOffset(wordLeft.dp.roundToPx(), (cy - WORD * s * 0.62f).dp.roundToPx()) }
                }.width(((wordW + 8) * reveal).dp).clipToBounds()
            ) {
                T("Vantage", Look.inter(WORD, W.Black, -1.4f), house.ink,
                    Modifier.wrapContentWidth(unbounded = true), maxLines = 1, softWrap = false)
            }

            // The mark: ink plate, band that lights up, and three keys that pop in.
            val a = out(span(t, 0.0, 0.4)).toFloat()
            val lit = out(span(t, 0.45, 0.85)).toFloat()
            // Each key is staggered by 0.15 s: 0.85–1.15, 1.0–1.3 and 1.15–1.45. pop overshoots
            // above 1 before settling at 1.
            val dashes = (0..2).map { pop(span(t, 0.85 + 0.15 * it, 1.15 + 0.15 * it)).toFloat() }
            // The glow follows the band's light, then dies away between 1.0 s and 1.7 s.
            val glow = (lit * (1 - span(t, 1.0, 1.7))).toFloat()       // glow fades after the band lights
            Canvas(
                Modifier.offset {
                    with(density) { IntOffset((boxX - BIG / 2).dp.roundToPx(), (cy - BIG / 2).dp.roundToPx()) }
                }.size(BIG.dp)
            ) {
                val bp = size.width
                val bandH = bp * 0.243f
                val R = bp * 0.27f
                val ink = markInk.copy(alpha = a)
                // Plate.
                drawRoundRect(ink, size = Size(bp, bp), cornerRadius = CornerRadius(R))
                if (AppSettings.dark) {                                   // dark: 1.5dp white-16% stroke ring
                    drawRoundRect(Color.White.copy(alpha = 0.16f * a), size = Size(bp, bp), cornerRadius = CornerRadius(R),
                        style = Stroke(width = 1.5.dp.toPx()))
                }
                val bandTop = (bp - bandH) / 2
                // Blurred glow behind the band.
                if (glow > 0f) drawIntoCanvasGlow(bp, bandTop, bandH, glow)
                // The band: dim base with the lit colour faded in over it.
                drawRect(bandOff.copy(alpha = a), Offset(0f, bandTop), Size(bp, bandH))
                // The lit colour is drawn over the dim band, so the band goes from dim to lit with
                // no gap showing.
                drawRect(bandLit.copy(alpha = a * lit), Offset(0f, bandTop), Size(bp, bandH))
                // The three keys, centred on the tile, each scaled by its spring value.
                val kyM = bp / 2f; val eh = bp * 0.051f
                var kx = 0f; val kw = bp * 0.121f; val km = bp * 0.057f
                // The keys span 3 × 0.121 + 2 × 0.057 = 0.477 of the tile, so the first key starts
                // at 0.2615 of the tile.
                val total = kw * 3 + km * 2
                kx = (bp - total) / 2f
                for (i in 0..2) {
                    val k = dashes[i]
                    // Keeps a tiny size rather than zero while a key has not started.
                    val hh = eh * k.coerceAtLeast(0.001f)
                    val hw = kw * k.coerceAtLeast(0.001f)
                    // A key is fully opaque from about k = 0.71. The overshoot above 1 is clamped.
                    val colour = markInk.copy(alpha = (k * 1.4f).coerceIn(0f, 1f))
                    // Each key grows about its own centre.
                    drawRoundRect(colour, Offset(kx + (kw - hw) / 2, kyM - hh / 2), Size(hw, hh), CornerRadius(hh / 2))
                    kx += kw + km
                }
            }
        }
    }
}

/** Blurred glow for the lit band, drawn straight onto the native Skia canvas. */
private fun DrawScope.drawIntoCanvasGlow(bp: Float, top: Float, bandH: Float, glow: Float) {
    val paint = Paint()
    paint.color = bandLit.copy(alpha = 0.7f * glow).toArgb()
    // The blur radius is 15% of the tile width, so the glow scales with the mark.
    paint.maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, bp * 0.150f)
    drawContext.canvas.nativeCanvas.drawRect(Rect.makeXYWH(0f, top, bp, bandH), paint)
}
