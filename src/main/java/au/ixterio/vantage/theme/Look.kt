package au.ixterio.vantage.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** The Inter family, one bundled file per supported weight. */
val Inter: FontFamily = FontFamily(
    Font("font/inter_400.ttf", FontWeight.W400),
    Font("font/inter_500.ttf", FontWeight.W500),
    Font("font/inter_600.ttf", FontWeight.W600),
    Font("font/inter_700.ttf", FontWeight.W700),
    Font("font/inter_900.ttf", FontWeight.W900),
)

/** The same family, under the name the measuring code and the styled spans read. */
val inter: FontFamily get() = Inter

/**
 * Exhaustive over W, so a new W case will not compile until mapped; every target weight has a
 * bundled Inter file.
 */
internal fun W.weight(): FontWeight = when (this) {
    W.Regular -> FontWeight.W400
    W.Medium -> FontWeight.W500
    W.Semibold -> FontWeight.W600
    W.Bold -> FontWeight.W700
    W.Black -> FontWeight.W900
}

/**
 * Ambient access to the current look: the per-App theme, typography with a 1.5× text
 * ceiling, and the painted colours.
 */
object Look {

    /**
     * Backed by Compose state, so readers recompose when the theme is reassigned.
     */
    var theme by mutableStateOf(Theme.house)

    /** The setter in the call form some pages use. */
    @JvmName("useTheme")
    fun setTheme(t: Theme) {
        theme = t
    }

    /**
     * Not cached: every read builds from the current theme and AppSettings.dark.
     */
    val painted: Painted
        get() = Painted.belvedere(theme, AppSettings.dark)

    // ── Type ─────────────────────────────────────────────────────────────────

    /**
     * Weight, tracking and tabular-numerals are parameters, not separate stacks. [tabular] and
     * [numeric] are other names for [mono] (figures of equal width), [weight] for [w], and
     * [letterSpacing] for [tracking]; [letterSpacingEm] gives the tracking in ems instead.
     * [caps] sets the capitals' own spacing and heights for words written in capitals.
     */
    fun inter(
        size: Float,
        w: W = W.Regular,
        tracking: Float = 0f,
        mono: Boolean = false,
        color: Color = Color.Unspecified,
        tabular: Boolean = false,
        numeric: Boolean = false,
        italic: Boolean = false,
        caps: Boolean = false,
        letterSpacing: Float? = null,
        letterSpacingEm: Float? = null,
        weight: W? = null,
    ): TextStyle = TextStyle(
        color = color,
        fontFamily = Inter,
        fontWeight = (weight ?: w).weight(),
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontSize = (size * scale).sp,
        letterSpacing = letterSpacingEm?.em ?: (letterSpacing ?: tracking).sp,
        fontFeatureSettings = listOfNotNull(
            "tnum".takeIf { mono || tabular || numeric },
            "case, cpsp".takeIf { caps },
        ).joinToString(", ").ifEmpty { null },
    )

    /**
     * Caps text at 1.5×: a factor of 2.0 turns size 14 into 21sp. Tracking is not scaled.
     */
    val scale: Float
        get() = minOf(1.5f, AppSettings.textFactor)

    // ── Colours ──────────────────────────────────────────────────────────────

    val paper: Color get() = painted.paper
    /**
     * Each of these reads goes through painted, so values follow theme and dark changes.
     */
    val sheet: Color get() = painted.sheet
    val plate: Color get() = painted.plate
    val ink: Color get() = painted.ink
    val ink2: Color get() = painted.ink2
    val ink3: Color get() = painted.ink3
    val rule: Color get() = painted.rule
    val rule2: Color get() = painted.rule2
    val accent: Color get() = painted.accent
    val onAccent: Color get() = painted.onAccent
    val accent2: Color get() = painted.accent2
    val tint: Color get() = painted.tint
    val good: Color get() = painted.good
    val warn: Color get() = painted.warn
    val bad: Color get() = painted.bad
    val sunk: Color get() = painted.sunk
    val raised: Color get() = painted.raised
    val live: Color get() = painted.live
    val liveInk: Color get() = painted.liveInk
}
