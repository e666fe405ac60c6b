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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

/**
 * The one text call of the app: a string in a [Look.inter] style and a colour. [lines] and [max]
 * are other names for [maxLines], [font] for [style], [align] for [textAlign], [ellipsis] for
 * [overflow] (and [ov], [truncate]), [wrap] for [softWrap]; [letterSpacing] overrides the style's. With no style, [title] sets a figure's title and [quiet] a
 * small secondary line; otherwise body text.
 */
@Composable
fun T(
    text: String,
    style: TextStyle? = null,
    color: Color = Look.ink,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    lines: Int? = null,
    max: Int? = null,
    font: TextStyle? = null,
    align: TextAlign? = null,
    textAlign: TextAlign? = null,
    ellipsis: TextOverflow? = null,
    ov: TextOverflow? = null,
    truncate: TextOverflow? = null,
    wrap: Boolean? = null,
    letterSpacing: Float? = null,
    quiet: Boolean = false,
    title: Boolean = false,
) {
    val st = font ?: style ?: when {
        title -> Look.inter(17f, W.Bold, -0.2f)
        quiet -> Look.inter(12.5f)
        else -> Look.inter(14f)
    }
    // An unspecified colour keeps the one the style carries.
    BasicText(
        text,
        modifier,
        st.merge(
            TextStyle(
                color = color,
                textAlign = textAlign ?: align ?: TextAlign.Unspecified,
                letterSpacing = letterSpacing?.sp ?: TextUnit.Unspecified,
            )
        ),
        overflow = ellipsis ?: ov ?: truncate ?: overflow,
        softWrap = wrap ?: softWrap,
        maxLines = lines ?: max ?: maxLines,
    )
}

/** Text drawn as given in the style and colour; the words carry their own line breaks. */
@Composable
fun StyledText(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    T(text, style, color, modifier)
}

/**
 * A figure that counts up to the one number in [text] when it first shows or changes; text with
 * no number, or several, shows as it is, and so does every figure when motion is calm.
 */
@Composable
fun CountUp(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) {
    val parts = remember(text) { CountParts.of(text) }
    val k = remember { Animatable(if (Motion.calm) 1f else 0f) }
    LaunchedEffect(parts?.value) {
        if (parts == null || Motion.calm) k.snapTo(1f)
        else {
            k.snapTo(0f)
            k.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        }
    }
    // Once the count lands the caller's own text shows, so rounding in render() never sticks.
    val shown = if (parts == null || k.value >= 1f) text else parts.render(parts.value * k.value)
    T(shown, style, color, modifier, maxLines = 1, softWrap = false)
}
