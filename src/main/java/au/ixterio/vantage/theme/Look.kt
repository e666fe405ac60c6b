package au.ixterio.vantage.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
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
@get:JvmName("getInterFamily")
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
     * The older spellings stand too: [tnum], [digits] and [monospaceDigits] for [tabular];
     * [letter], [track], [ls] and [sp] for [letterSpacing]; [trackingEm] for [letterSpacingEm];
     * [bold] for W.Bold. [tight] and [flush] close up the lines; [editable] keeps a figure's
     * digits of equal width, so it looks the same while it is typed into a field.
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
        tnum: Boolean = false,
        digits: Boolean = false,
        monospaceDigits: Boolean = false,
        bold: Boolean = false,
        letter: Float? = null,
        track: Float? = null,
        ls: Float? = null,
        sp: Float? = null,
        trackingEm: Float? = null,
        tight: Boolean = false,
        flush: Boolean = false,
        editable: Boolean = false,
    ): TextStyle = TextStyle(
        color = color,
        fontFamily = Inter,
        fontWeight = (weight ?: if (bold) W.Bold else w).weight(),
        fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
        fontSize = (size * scale).sp,
        // tight sets the lines 1.15 × the size apart; flush sets them 1 × apart and trims the
        // space above the first line and below the last, so the words sit flush with the box.
        lineHeight = if (flush) (size * scale).sp else if (tight) (size * scale * 1.15f).sp else TextUnit.Unspecified,
        lineHeightStyle = if (flush) LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both) else null,
        letterSpacing = (letterSpacingEm ?: trackingEm)?.em
            ?: (letterSpacing ?: letter ?: track ?: ls ?: sp ?: tracking).sp,
        fontFeatureSettings = listOfNotNull(
            "tnum".takeIf { mono || tabular || numeric || tnum || digits || monospaceDigits || editable },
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

    // ── Other names some pages read ──────────────────────────────────────────
    // Each stands for one of the roles above, so it follows theme and dark the same way.

    @get:JvmName("getInkUpper")
    val Ink: Color get() = ink
    @get:JvmName("getInk2Upper")
    val Ink2: Color get() = ink2
    @get:JvmName("getInk3Upper")
    val Ink3: Color get() = ink3
    val ink4: Color get() = rule2
    val impOnBgMuted: Color get() = ink2
    val impOnBgFaint: Color get() = ink3
    val page: Color get() = paper
    val card: Color get() = sheet
    val surface: Color get() = sheet
    val line: Color get() = rule
    val accentSoft: Color get() = tint
    val ok: Color get() = good
    val gain: Color get() = good

    // ── Shapes ───────────────────────────────────────────────────────────────

    /** A field's corner; a panel's. */
    val rField: Dp get() = Belvedere.CONTROL_RADIUS.dp
    val rPanel: Dp get() = Belvedere.CARD_RADIUS.dp

    /** A rounded square whose corner is [percent] of its side. */
    fun shape(percent: Float): Shape = RoundedCornerShape(percent.toInt())

    // ── Monospace ────────────────────────────────────────────────────────────

    /** Figures and codes in the machine's monospace family, at the text scale. */
    fun mono(size: Float, w: W = W.Regular, color: Color = Color.Unspecified): TextStyle = TextStyle(
        color = color,
        fontFamily = FontFamily.Monospace,
        fontWeight = w.weight(),
        fontSize = (size * scale).sp,
    )
}
