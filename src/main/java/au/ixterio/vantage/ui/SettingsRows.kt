package au.ixterio.vantage.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue

// The reused page parts: the section header, the grouped row, the toggle
// switch, the page headline (with optional back crumb and trailing actions), and
// the small pills.

// ── Page headline — back crumb + title + trailing actions ───────────────────
//
// `actions` runs in a ROW scope, so a header can take its buttons, while a plain
// crumb-and-title header just omits it.

@Composable
internal fun SetHead(
    title: String,
    line: String? = null,
    back: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Column(Modifier.padding(bottom = sdp(22f))) {
        // The crumb appears only when both a label and a handler are given; a label without onBack
        // shows nothing.
        if (back != null && onBack != null) {
            Row(
                Modifier
                    .press(onBack)
                    .padding(bottom = sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SF("chevron.left", size = 13.5f * s, tint = Look.ink3)
                T(back, Look.inter(13.5f, W.Medium), Look.ink3)
            }
        }
        // Bottom alignment keeps the actions level with the last text line, the subtitle when
        // present, otherwise the title.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The weight gives the text column all width the actions leave, pushing the actions to
            // the end edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                T(
                    title,
                    Look.inter(24f, W.Bold, -0.5f),
                    Look.ink,
                )
                if (line != null) T(line, Look.inter(13.5f), Look.ink3)
            }
            // With the default empty actions, this row contributes no content.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                content = actions,
            )
        }
    }
}

/** Draws a 1dp line of color [c] along the top edge. */
private fun Modifier.topRule(c: Color): Modifier = drawBehind {
    // Centring at y = 0.5 keeps a one-pixel stroke wholly inside the top edge instead of half
    // above it.
    drawLine(c, Offset(0f, 0.5f), Offset(size.width, 0.5f), 1.dp.toPx())
}

/** Draws a 1dp line of color [c] along the bottom edge. */
private fun Modifier.bottomRule(c: Color): Modifier = drawBehind {
    // Mirrors topRule: height - 0.5 keeps a one-pixel stroke inside the bottom edge.
    drawLine(
        c,
        Offset(0f, size.height - 0.5f),
        Offset(size.width, size.height - 0.5f),
        1.dp.toPx()
    )
}

/** A group of settings rows with an optional title, ruled along its top edge. */
@Composable
fun SetGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(bottom = sdp(24f))) {
        title?.let {
            T(it, Look.inter(12.5f, W.Semibold), Look.ink3,
                Modifier.padding(bottom = sdp(4f)))
        }
        // The rule sits on the inner column, so it runs between the title and the rows, not above
        // the title.
        Column(Modifier.fillMaxWidth().topRule(Look.rule)) {
            content()
        }
    }
}

/**
 * A row with a lead graphic before the title and optional subtitle,
 * and trail content at the end. Tappable when [onClick] is given.
 */
@Composable
fun LeadGraphicRow(
    lead: @Composable () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    trail: @Composable () -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    // Without an indication the tap shows no ripple.
    val clickMod = if (onClick != null) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        )
    } else Modifier
    // The click modifier comes before the padding, so the vertical padding is part of the tap
    // area.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = sdp(56f))
            .then(clickMod)
            .padding(vertical = sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.padding(end = sdp(12f))) { lead() }
        // The weight lets the text absorb the spare width while the trail keeps its own size.
        Column(Modifier.weight(1f)) {
            T(title, Look.inter(14f, W.Medium), Look.ink,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                T(subtitle, Look.inter(12f), Look.ink3,
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        trail()
    }
}

/** A full-row tap target with optional trail content.
 *  Disabled rows render dimmed and ignore taps. */
@Composable
fun AbleRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    titleColor: Color = unset,
    enabled: Boolean = true,
    trail: @Composable () -> Unit = {},
    onClick: () -> Unit = {},
) {
    // Only the text is dimmed; the trail keeps full opacity.
    val dim = if (enabled) 1f else 0.33f
    // Only a subtitle with an explicit line break counts as multi-line. It allows the title three
    // ellipsized lines instead of one clipped line.
    val multi = subtitle?.contains('\n') == true
    // Multi-line copy pins the trail to the text's top so a spanning
    // glyph doesn't float to the row's center; single-line rows keep
    // the classic centered stance.
    Row(
        modifier = modifier.fillMaxWidth()
            .heightIn(min = sdp(54f))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = sdp(11f)),
        verticalAlignment = if (multi) Alignment.Top else Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            T(
                title,
                Look.inter(14.5f, W.Medium),
                if (titleColor.isUnspecified) Look.ink else titleColor,
                modifier = Modifier.alpha(dim),
                maxLines = if (multi) 3 else 1,
                overflow = if (multi) TextOverflow.Ellipsis else TextOverflow.Clip,
            )
            if (subtitle != null) {
                T(
                    subtitle,
                    Look.inter(12.5f),
                    Look.ink3,
                    modifier = Modifier.padding(top = sdp(2f)).alpha(dim),
                    maxLines = if (multi) 3 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        trail()
    }
}

/** A settings row: title and optional detail beside a right-aligned
 *  control, or the control below the text when the row is too narrow
 *  for a 200-unit text column next to it. */
@Composable
fun SetRow(
    title: String,
    detail: String? = null,
    titleColor: Color = Look.ink,
    trail: @Composable () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
) {
    // content is the control's other name; given, it stands in the trail.
    val trail = content ?: trail
    val words: @Composable (Modifier) -> Unit = { m ->
        Column(m, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(title, Look.inter(14.5f, W.Medium), titleColor)
            if (detail != null) T(detail, Look.inter(12.5f), Look.ink3)
        }
    }
    SubcomposeLayout(
        Modifier.fillMaxWidth()
            .bottomRule(Look.rule)
            .heightIn(min = sdp(54f))
            .padding(vertical = sdp(11f)),
    ) { c ->
        // Too narrow for the side column -> stack the control under
        // the copy.
        val trailW = subcompose("trail") { trail() }
            .maxOfOrNull { it.measure(Constraints()).width } ?: 0
        // Max intrinsic width is the text's width laid out without wrapping.
        val wordsW = subcompose("words") { words(Modifier) }
            .maxOfOrNull { it.maxIntrinsicWidth(Int.MAX_VALUE) } ?: 0
        // Side-by-side needs the wider of the text's natural width and 200*s units, plus 44dp,
        // plus the trail's width, to fit; at 1 px per dp with s at 1, text 120 and trail 52 need
        // 296, so 320 fits and 280 stacks. An empty trail always stays side-by-side.
        val side = trailW == 0 ||
            maxOf(wordsW, (200f * s).dp.roundToPx()) + 44.dp.roundToPx() + trailW <= c.maxWidth
        // The slot key changes with the mode, so switching composes a fresh tree instead of
        // reusing the other one.
        val rowLayout = subcompose(if (side) "row" else "column") {
            if (side) Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                words(Modifier.weight(1f))
                trail()
            } else Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                words(Modifier)
                trail()
            }
        }
        // Dropping the minimums lets content shorter than the row's minimum height be centred
        // below, not stretched.
        val placeables = rowLayout.map { it.measure(c.copy(minWidth = 0, minHeight = 0)) }
        // The height never drops below the 54-unit minimum from heightIn.
        val h = maxOf(placeables.maxOfOrNull { it.height } ?: 0, c.minHeight)
        layout(c.maxWidth, h) { placeables.forEach { it.place(0, (h - it.height) / 2) } }
    }
}

/** Tappable link row: a leading slot, title + optional detail,
 *  and a trailing slot before the disclosure chevron.
 *  Builds on [press] + [bottomRule] + [sdp]. */
@Composable
fun SetLinkRow(
    title: String,
    detail: String? = null,
    action: (() -> Unit)? = null,
    lead: @Composable () -> Unit = {},
    tail: @Composable () -> Unit = {},
    sub: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // sub, trailing and onClick are the other names callers give detail, tail and action.
    val detail = detail ?: sub
    val tail = trailing ?: tail
    val action = action ?: onClick ?: {}
    // press comes before heightIn and padding, so it covers the whole padded row, and the 54
    // minimum height includes the 11 vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .bottomRule(Look.rule)
            .press(onTap = action)
            .heightIn(min = sdp(54f))
            .padding(vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        lead()
        // The weight takes all leftover width, pushing tail and chevron to the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            T(title, Look.inter(14.5f, W.Medium), Look.ink)
            // A null detail leaves the title alone, with no blank second line.
            detail?.let { T(it, Look.inter(12.5f), Look.ink3) }
        }
        tail()
        SF("chevron.right", 11.5f * s, Look.ink3)
    }
}

/**
 * Square icon tile with rounded corners, filled with Look.rule; the icon glyph is centred inside
 * it.
 */
@Composable
fun SetTile(icon: String) {
    Box(
        modifier = Modifier
            .size(sdp(34f))
            .background(Look.rule, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) { SF(icon, 14f * s, Look.ink2) }
}

/**
 * Settings row whose trailing slot shows value as plain text; no tap handler is passed.
 */
@Composable
fun SetLine(title: String, value: String) {
    SetRow(title, trail = { T(value, Look.inter(13.5f), Look.ink2) })
}

/** Single-select segmented pill. A raised cushion springs between
 *  options by their live-measured position and width; the chosen
 *  label is drawn semibold in the primary ink. */
@Composable
fun B3Segments(options: List<Segment>) {
    val density = LocalDensity.current
    val n = options.size
    // Keyed on the option count so the lists are rebuilt at the new size. They are zero-filled so
    // every index is valid before the first layout.
    val lefts = remember(n) { mutableStateListOf<Float>().apply { repeat(n) { add(0f) } } }  // px
    val widths = remember(n) { mutableStateListOf<Float>().apply { repeat(n) { add(0f) } } } // px
    // If no option is on, the cushion sits under the first cell.
    val on = options.indexOfFirst { it.on }.coerceAtLeast(0)
    // In calm motion a critically damped, very stiff spring makes the cushion effectively snap.
    val xState = animateDpAsState(
        with(density) { (if (on in lefts.indices) lefts[on] else 0f).toDp() },
        if (Motion.calm) spring(dampingRatio = 1f, stiffness = 10000f) else spring(dampingRatio = 0.82f, stiffness = 500f),
    )
    val wState = animateDpAsState(
        with(density) { (if (on in widths.indices) widths[on] else 0f).toDp() },
        if (Motion.calm) spring(dampingRatio = 1f, stiffness = 10000f) else spring(dampingRatio = 0.82f, stiffness = 500f),
    )
    Box(
        // A sunken well (10dp corners) carrying one raised cushion that
        // springs between the measured cells; cells are 30 tall and the
        // active label is semibold.
        modifier = Modifier
            .background(Look.rule, RoundedCornerShape(10.dp))
            .padding(3.dp)
            .width(IntrinsicSize.Max),
        contentAlignment = Alignment.TopStart,
    ) {
        // The cushion stays hidden until a cell has been measured; with no options or before the
        // first layout the target width is zero.
        if (wState.value > 0.dp) {
            Box(
                modifier = Modifier
                    .offset(x = xState.value)
                    .width(wState.value)
                    .height(sdp(30f))
                    .softShadow(0.1f, 1.5f, 1.0f, 8.dp)
                    .background(Look.sheet, RoundedCornerShape(8.dp)),
            )
        }
        // Equal weights inside the well's IntrinsicSize.Max width give every cell the widest
        // label's width.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            options.forEachIndexed { i, opt ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(sdp(30f))
                        .onGloballyPositioned {
                            // Offsets are taken from the Row, which sits inside the same 3dp
                            // padding as the cushion, so both share one origin. Each layout pass
                            // writes these lists, and that moves the spring targets.
                            lefts[i] = it.positionInParent().x
                            widths[i] = it.size.width.toFloat()
                        }
                        .press { opt.pick() }
                        .padding(horizontal = sdp(12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    T(
                        opt.title,
                        style = Look.inter(13f, if (opt.on) W.Semibold else W.Medium),
                        color = if (opt.on) Look.ink else Look.ink2,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

// The toggle drawn as a pill with a sliding knob that animates between its
// on and off positions.
@Composable fun B3Toggle(on: Boolean, flip: (() -> Unit)? = null, onClick: (() -> Unit)? = null) {
    // onClick is the other name callers give flip.
    val flip = flip ?: onClick ?: {}
    // Damping 1 stops the knob without overshoot. Damping 0.72 lets it bounce, so k can briefly
    // pass 1 or drop below 0.
    val k by animateFloatAsState(if (on) 1f else 0f, if (Motion.calm) spring(dampingRatio = 1f, stiffness = 10_000f) else spring(dampingRatio = 0.72f, stiffness = 400f))
    Box(modifier = Modifier.size(sdp(44f), sdp(26f)).background(if (on) Look.accent else Look.rule2, CircleShape).press { flip() }.padding(sdp(3f))) {
        // Travel of 18 is the 44 track minus 3 padding on each side minus the 20 knob; k scales it
        // from 0 (off) to 18 (on).
        Box(modifier = Modifier.offset(x = (18f * s * k).dp).size(sdp(20f)).softShadow(0.14f, 1.5f, 1f, sdp(10f)).background(if (on) Look.onAccent else Look.sheet, CircleShape))
    }
}

// Settings row: a label with an optional description on the left and a toggle on the right.
@Composable
fun B3ToggleRow(label: String, about: String? = null, on: Boolean? = null, checked: Boolean = false, flip: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().bottomRule(Look.rule).heightIn(min = sdp(54f)).padding(vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all width the toggle leaves, so long labels wrap instead of
        // pushing the toggle off the right edge.
        Column(Modifier.weight(1f)) {
            T(label, Look.inter(14f, W.Medium), Look.ink)
            // A null description leaves a single-line row.
            if (about != null) T(about, Look.inter(12f), Look.ink3)
        }
        // Only the toggle receives flip; the row itself sets no click handler.
        B3Toggle(on ?: checked, flip)
    }
