package au.ixterio.vantage.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isUnspecified
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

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
) {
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
