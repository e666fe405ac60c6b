/*
 * Supplies the pointer behaviour used across the interface and the surfaces it lands on. Every
 * press overload ends in the first one, which attaches clickable with no visual indication and,
 * when enabled, a hand cursor; the alias overloads only pick the first non-null argument for each
 * role. rememberHover and hoverRow work as a pair: the hover flag is read from the same
 * interaction source that press feeds to clickable, so the row wash follows the pointer.
 * softShadow draws with Skia directly, and bSurface gives the plain fill-and-border look.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.RRect

import au.ixterio.vantage.theme.Belvedere
import au.ixterio.vantage.theme.Look

// The touch parts: a press with no ripple, the hover pair, the hover row, the soft shadow and
// the raised surface.

/**
 * A tap target with the hand cursor and no ripple. [source] lets the caller read hover from the
 * same source. A disabled press draws as it is and ignores taps.
 */
fun Modifier.press(
    enabled: Boolean = true,
    source: MutableInteractionSource? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // A source is kept across recompositions for callers that pass none. A given source replaces
    // it, and then the caller sees the same interactions.
    val own = remember { MutableInteractionSource() }
    (if (enabled) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
        .clickable(
            interactionSource = source ?: own,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * The same press under the other names callers give: [press] for [enabled]; [src], [iS],
 * [interactionSource], [interaction] and [hoverSource] for the source; [onTap], [action] and
 * [flip] for [onClick].
 */
fun Modifier.press(
    enabled: Boolean = true,
    src: MutableInteractionSource? = null,
    iS: MutableInteractionSource? = null,
    interactionSource: MutableInteractionSource? = null,
    interaction: MutableInteractionSource? = null,
    hoverSource: MutableInteractionSource? = null,
    source: MutableInteractionSource? = null,
    press: Boolean = enabled,
    onTap: (() -> Unit)? = null,
    action: (() -> Unit)? = null,
    flip: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
): Modifier = press(
    press,
    src ?: iS ?: interactionSource ?: interaction ?: hoverSource ?: source,
    onClick ?: onTap ?: action ?: flip ?: {},
)

/** The positional form with the hover source first: `press(src) { … }`. */
fun Modifier.press(source: MutableInteractionSource, onClick: () -> Unit): Modifier =
    press(true, source, onClick = onClick)

/** The positional form with only the tap: `press(onBack)`. */
fun Modifier.press(onClick: () -> Unit): Modifier = press(true, onClick = onClick)

/** A fresh interaction source and whether the pointer is over what uses it. */
@Composable
fun rememberHover(): Pair<MutableInteractionSource, Boolean> {
    val source = remember { MutableInteractionSource() }
    val hover by source.collectIsHoveredAsState()
    // The source must be handed to the element being hovered, as hoverRow does through press, or
    // hover stays false.
    return source to hover
}

/** A list row that washes with the rule colour under the pointer, [radius] units round. */
fun Modifier.hoverRow(radius: Float = 8f, onClick: () -> Unit): Modifier = composed {
    // composed gives each row its own source and hover state, so separate rows never share the
    // wash.
    val (source, hover) = rememberHover()
    this
        .background(if (hover) Look.rule else Color.Transparent, RoundedCornerShape(sdp(radius)))
        .press(source, onClick)
}

/**
 * A blurred shadow under a rounded box: black at [alpha], [blur] units soft, [dy] units down.
 * It is drawn behind, so it sits under whatever background follows.
 */
fun Modifier.softShadow(alpha: Float, blur: Float, dy: Float, radius: Dp): Modifier = drawBehind {
    val paint = org.jetbrains.skia.Paint().apply {
        color = Color.Black.copy(alpha = alpha).toArgb()
        // Skia's blur takes a sigma, taken here as half the scaled blur: blur 10 at s = 1 gives a
        // sigma of 5dp in pixels.
        maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, (blur * s).dp.toPx() / 2f)
    }
    // The shadow shape is the full box moved down by dy scaled units, so it shows mostly below the
    // box.
    val y = (dy * s).dp.toPx()
    drawIntoCanvas {
        // The radius is already Dp and is not scaled again; BSheetFrame passes the same radius it
        // clips to.
        it.nativeCanvas.drawRRect(RRect.makeXYWH(0f, y, size.width, size.height, radius.toPx()), paint)
    }
}

/** A raised surface: [color] filled, ruled at the edge, [radius] units round. */
fun Modifier.bSurface(radius: Float = Belvedere.CARD_RADIUS, color: Color = Look.sheet): Modifier =
    bSurface(r = sdp(radius), color = color)

/** The same surface with its corner already in Dp. */
fun Modifier.bSurface(r: Dp, color: Color = Look.sheet): Modifier =
    this
        .background(color, RoundedCornerShape(r))
        .border(1.dp, Look.rule, RoundedCornerShape(r))

/** The call form of [Modifier.bSurface]. */
fun bSurface(modifier: Modifier, radius: Float): Modifier = modifier.bSurface(radius)
