package au.ixterio.vantage.pages

import kotlin.math.PI
import kotlin.math.pow

/** Pure math for the ring — no Compose state, and deterministic. */
object RingMath {
    class Piece(
        val a: Double,
        val d: Double,
        val shape: Int,
        val col: Int,
        val s: Double,
        val rot: Double,
        val spin: Double,
    )

    fun lerp(a: Double, b: Double, p: Double) = a + (b - a) * p
    /** Linear 0→1 progress of [t] through the [a, b] window, clamped. */
    fun seg(t: Double, a: Double, b: Double) = ((t - a) / (b - a)).coerceIn(0.0, 1.0)
    /**
     * Cubic ease-out: fast start, slow finish.
     */
    fun eo(p: Double): Double = 1 - (1 - p).pow(3)
    fun eio(p: Double) = if (p < 0.5) 4 * p * p * p else 1 - (-2 * p + 2).pow(3) / 2
    /**
     * Ease-out that overshoots past 1 before settling at 1.
     */
    fun back(p: Double): Double { val c1 = 1.70158; val c3 = c1 + 1; return 1 + c3 * (p - 1).pow(3) + c1 * (p - 1).pow(2) }

    /** 16 fixed confetti pieces from a seeded pseudo-random sequence — deterministic per i. */
    val pieces = List(16) { i ->
        var t = ((i + 3) * 2654435761L) and 0xFFFFFFFFL
        // Next value of the seeded generator, in 0..1.
        fun rnd(): Double { t = (t + 0x6D2B79F5L) and 0xFFFFFFFFL
            // Masking keeps every step within 32 bits, so Long arithmetic behaves like unsigned
            // 32-bit math.
            var s = t; s = ((s xor (s ushr 15)) * (s or 1L)) and 0xFFFFFFFFL
            val u = (s xor ((s + (((s xor (s ushr 7)) * (s or 0x3DL)) and 0xFFFFFFFFL)) and 0xFFFFFFFFL)) and 0xFFFFFFFFL
            // Dividing by 2^32 gives a value in [0, 1).
            return ((u xor (u ushr 14)) and 0xFFFFFFFFL) / 4294967296.0 }
        // Angles are spread evenly round the circle with ±0.25 rad jitter; distance 70–140, size
        // 7–13, spin ±130.
        Piece(
            a = (i / 16.0) * 2 * PI + (rnd() - 0.5) * 0.5,
            d = 70 + rnd() * 70,
            shape = i % 3,
            col = listOf(0, 1, 0, 2)[i % 4],
            s = 7 + rnd() * 6,
            rot = rnd() * 360,
            spin = (rnd() - 0.5) * 260,
        )
    }

    /** Eased fade-in from [at] over 320 ms: opacity and an offset that shrinks to 0 (0 when calm). */
    fun fade(t: Double, at: Double, calm: Boolean): Pair<Float, Float> {
        // Example: halfway through (160 ms), p = 1 − 0.5³ = 0.875, so the offset is 1.25.
        val p = eo(seg(t, at, at + 320))
        return p.toFloat() to (if (calm) 0f else ((1 - p) * 10).toFloat())
    }
}
