package au.ixterio.vantage.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.pow

/** A tiny colour value used by [Painted] to compute readable variants. */
data class RGB(val r: Double, val g: Double, val b: Double) {
    val luminance: Double
        get() {
            // This is the WCAG relative-luminance curve, so the result runs from 0 for black to 1
            // for white.
            fun ch(c: Double) = if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            return 0.2126 * ch(r) + 0.7152 * ch(g) + 0.0722 * ch(b)
        }

    val isLight: Boolean get() = luminance > 0.45

    /** This colour mixed [t] of the way towards [o]. */
    fun mixed(o: RGB, t: Double): RGB =
        RGB(r + (o.r - r) * t, g + (o.g - g) * t, b + (o.b - b) * t)

    /** Ink legible on this colour: whichever of a near-black and white contrasts more with it. */
    val readableOn: RGB get() = RGB(0.05, 0.08, 0.02).let { d -> if (contrast(d, this) >= contrast(white, this)) d else white }

    /**
     * This colour mixed towards black/white in steps until it reaches [target] contrast against
     * [on], or the mix reaches its limit.
     */
    fun readable(on: RGB, target: Double = 4.5): RGB {
        val to = if (on.isLight) black else white
        var c = this
        var t = 0.0
        // The loop stops once t passes 0.95, so a colour that never reaches the target comes back
        // short of it.
        while (contrast(c, on) < target && t < 0.95) {
            t += 0.05
            // Each step mixes from the original colour rather than the previous step, so t is the
            // total distance moved.
            c = mixed(to, t)
        }
        return c
    }

    val color: Color get() = Color(r.toFloat(), g.toFloat(), b.toFloat())

    companion object {
        val white = RGB(1.0, 1.0, 1.0)
        val black = RGB(0.0, 0.0, 0.0)

        fun hex(s: String): RGB {
            var h = s.trim().removePrefix("#")
            // Shorthand doubles each digit, so "abc" becomes "aabbcc".
            if (h.length == 3) h = h.map { "$it$it" }.joinToString("")
            // Any other length yields black instead of failing.
            if (h.length != 6) return RGB(0.0, 0.0, 0.0)
            val v = h.toLong(16)
            return RGB(
                ((v shr 16) and 0xFF) / 255.0,
                ((v shr 8) and 0xFF) / 255.0,
                (v and 0xFF) / 255.0,
            )
        }

        fun contrast(a: RGB, b: RGB): Double {
            val l1 = a.luminance
            val l2 = b.luminance
            val hi = maxOf(l1, l2)
            val lo = minOf(l1, l2)
            // The ratio runs from 1 to 21 in either argument order: white against black gives 1.05
            // / 0.05 = 21.
            return (hi + 0.05) / (lo + 0.05)
        }
    }
}
