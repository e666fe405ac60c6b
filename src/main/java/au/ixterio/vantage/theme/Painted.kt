package au.ixterio.vantage.theme

import androidx.compose.ui.graphics.Color

/**
 * One theme, one brightness. Every screen reads these already resolved for its mode, so a
 * component never branches on dark: it asks for `accent` and gets the colour for where it sits.
 *
 * * [accent]   the accent as a fill: a tab selection, a primary action, a focused field.
 * * [onAccent] ink that is legible ON [accent].
 * * [accent2]  the accent recoloured so it stays legible used as text or an icon on the paper.
 * * [tint]     a faint, brightness-aware wash of [accent] for selected rows, chips and focus rings.
 * * [plate]    a display colour for wells, banners, borders and fills; not for body text.
 */
data class Painted(
    val paper: Color,
    val sheet: Color,
    val plate: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val rule: Color,
    val rule2: Color,
    val accent: Color,
    val onAccent: Color,
    val accent2: Color,
    val tint: Color,

    val good: Color,
    val warn: Color,
    val bad: Color,

    /** A board scrim. */
    val shade: Color,
    val sunk: Color,
    val raised: Color,
    val live: Color,
    val liveInk: Color,
) {
    companion object {
        /**
         * Resolve a [Theme] for one brightness. The house register paints its published pairs;
         * any other theme solves each role against the chosen accent.
         */
        fun belvedere(theme: Theme, dark: Boolean): Painted {
            val b = Belvedere

            // The house's published accent and its companions travel together.
            var primary = Color.Transparent
            var onPrimary = Color.Transparent
            var primaryText = Color.Transparent
            var brand = Color.Transparent
            var primaryTint = Color.Transparent
            when (theme.identity) {
                "ixterio" -> {
                    primary = b.ixterioAction.pick(dark)
                    onPrimary = b.ixterioOnAction.pick(dark)
                    primaryText = b.ixterioAccentText.pick(dark)
                    brand = b.ixterioPlate.pick(dark)
                    primaryTint = primary.copy(alpha = if (dark) 0.22f else 0.16f)
                }
                "house" -> {
                    // In the house branch every accent role comes from a published light/dark
                    // pair, so none of them is computed here.
                    primary = b.houseAction.pick(dark)
                    onPrimary = b.houseOnAction.pick(dark)
                    primaryText = b.houseAccentText.pick(dark)
                    brand = b.housePlate.pick(dark)
                    // The tint keeps the action colour's RGB and lowers only alpha, to 0.22 in
                    // dark and 0.16 in light.
                    primaryTint = primary.copy(alpha = if (dark) 0.22f else 0.16f)
                }
                else -> {
                    val a = RGB.hex(theme.accent)
                    primary = a.color
                    onPrimary = theme.onAccent?.let { RGB.hex(it).color } ?: a.readableOn.color
                    primaryText = (if (dark) a.readable(RGB.hex("#0D0E0C")) else a.readable(RGB.hex("#F3F1EC"))).color
                    brand = (if (dark) a.mixed(RGB.hex("#0D0E0C"), 0.82) else a.mixed(RGB.white, 0.86)).color
                    primaryTint = primary.copy(alpha = if (dark) 0.22f else 0.16f)
                }
            }

            // Every role outside the accent group comes straight from the register for this
            // brightness, and the scrim is black in both modes.
            return Painted(
                paper = b.paper.pick(dark),
                sheet = b.sheet.pick(dark),
                plate = brand,
                ink = b.ink.pick(dark),
                ink2 = b.ink2.pick(dark),
                ink3 = b.ink3.pick(dark),
                rule = b.rule.pick(dark),
                rule2 = b.rule2.pick(dark),
                accent = primary,
                onAccent = onPrimary,
                accent2 = primaryText,
                tint = primaryTint,
                good = b.good.pick(dark),
                warn = b.warn.pick(dark),
                bad = b.bad.pick(dark),
                shade = Color.Black,
                sunk = b.sunk.pick(dark),
                raised = b.raised.pick(dark),
                live = b.live.pick(dark),
                liveInk = b.liveInk.pick(dark),
            )
        }
    }
}
