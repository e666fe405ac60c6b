/*
 * Draws all text in the app and animates figures that count up. T resolves its many alias
 * parameters, in each case taking the first non-null. It merges colour, alignment and tracking
 * onto the chosen style before handing everything to BasicText. CountUp splits its text once into
 * a number and its surroundings, drives a progress from 0 to 1 with an animation, and renders the
 * number scaled by that progress through T.
 */
package au.ixterio.vantage.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import au.ixterio.vantage.theme.Look

/**
 * The one text call of the app: a string in a [Look.inter] style and a colour; with no style it
 * is body text, and with no colour it takes the style's, or else the ink. [lines] and [max] are
 * other names for [maxLines], [font] and [fontFamily] for [style], [align] for [textAlign],
 * [ellipsis], [ov] and [truncate] for [overflow], [wrap] for [softWrap]; [letterSpacing]
 * overrides the style's tracking.
 */
@Composable
fun T(
    text: String,
    style: TextStyle? = null,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    lines: Int? = null,
    max: Int? = null,
    font: TextStyle? = null,
    fontFamily: TextStyle? = null,
    align: TextAlign? = null,
    textAlign: TextAlign? = null,
    ellipsis: TextOverflow? = null,
    ov: TextOverflow? = null,
    truncate: TextOverflow? = null,
    wrap: Boolean? = null,
    letterSpacing: Float? = null,
) {
    // font wins over fontFamily, which wins over style; with none of them, the body style of 14
    // units applies.
    val st = font ?: fontFamily ?: style ?: Look.inter(14f)
    // With no colour given, the style's own colour shows, and with neither the ink.
    BasicText(
        text,
        modifier,
        st.merge(
            TextStyle(
                color = if (color.isSpecified) color else if (st.color.isSpecified) st.color else Look.ink,
                textAlign = textAlign ?: align ?: TextAlign.Unspecified,
                letterSpacing = letterSpacing?.sp ?: TextUnit.Unspecified,
            )
        ),
        overflow = ellipsis ?: ov ?: truncate ?: overflow,
        softWrap = wrap ?: softWrap,
        maxLines = lines ?: max ?: maxLines,
    )
}

/** Text whose colour comes with its [style]. */
@Composable
fun T(text: String, style: TextStyle, modifier: Modifier) {
    T(text, style, Color.Unspecified, modifier)
}

/**
 * A figure that counts up to the one number in [text] when it first shows or changes; text with
 * no number, or several, shows as it is, and so does every figure when motion is calm.
 */
@Composable
fun CountUp(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    // Parsing is redone only when the text changes.
    val parts = remember(text) { CountParts.of(text) }
    // The progress starts at 0 unless motion is calm, so the first frame shows the start of the
    // count instead of flashing the final text.
    val k = remember { Animatable(if (Motion.calm) 1f else 0f) }
    // The effect is keyed on the number, not the text, so a new number restarts the count from
    // zero while new text around an unchanged number does not.
    LaunchedEffect(parts?.value) {
        if (parts == null || Motion.calm) k.snapTo(1f)
        else {
            k.snapTo(0f)
            k.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        }
    }
    // Once the count lands the caller's own text shows, so rounding in render() never sticks.
    val shown = if (parts == null || k.value >= 1f) text else parts.render(parts.value * k.value)
    // One line with no wrapping keeps the figure from changing height while its digits change.
    T(shown, style, color, modifier, maxLines = 1, softWrap = false)
}
