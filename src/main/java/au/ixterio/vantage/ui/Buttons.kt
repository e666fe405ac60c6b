/*
 * Every button here is a thin wrapper over one private Pill, differing in height (26, 32, 36 or 44
 * units), fill and the flags it passes. The public wrappers mostly fold alias parameters into
 * Pill's few: several booleans are ORed into filled, icon aliases fall back in order, and a
 * missing click becomes a no-op. DotWord and HoverName stand apart, drawing a status and a hover
 * tip.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

// The buttons: one rounded pill drawn filled (the accent) or quiet (the rule), in three sizes,
// plus the wide action, the dot-and-word status and the hover name.

/** The shared pill: [height] units tall, filled with the accent when [filled], dimmed when off. */
@Composable
private fun Pill(
    label: String,
    icon: String?,
    filled: Boolean,
    enabled: Boolean,
    height: Float,
    onClick: () -> Unit,
    danger: Boolean = false,
    busy: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Danger beats filled, so a danger button is always drawn in the bad colour.
    val fill = when {
        danger -> Look.bad
        filled -> Look.accent
        else -> Look.rule
    }
    // Label and icon use onAccent on either coloured fill and ink on the quiet one.
    val ink = if (danger || filled) Look.onAccent else Look.ink
    // The corner radius is half the height, which fully rounds the ends, and side padding grows
    // with height, e.g. 36 gives 15.12 before sdp. Only enabled changes the alpha, while both a
    // disabled and a busy pill ignore taps, so a busy one stays at full strength.
    Row(
        modifier
            .height(sdp(height))
            .alpha(if (enabled) 1f else 0.45f)
            .background(fill, RoundedCornerShape(sdp(height / 2f)))
            .press(enabled && !busy, onClick = onClick)
            .padding(horizontal = sdp(height * 0.42f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(6f), Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Busy puts a spinner where the icon goes. Sizes follow height: 36 gives a 12.96 spinner,
        // an icon of 12.96 times s, and a 14.04 label.
        if (busy) SmallSpinner(height * 0.36f, ink)
        else icon?.let { SF(it, height * 0.36f * s, ink) }
        // With softWrap off and one line at most, a long label stays on a single line.
        T(label, Look.inter(height * 0.39f, W.Semibold), ink, maxLines = 1, softWrap = false)
    }
}

/** The page's main action: filled with the accent. */
@Composable
fun BPrimary(label: String, icon: String? = null, onClick: () -> Unit) =
    Pill(label, icon, filled = true, enabled = true, height = 36f, onClick = onClick)

/** A page's other actions: quiet, on the rule colour. */
@Composable
fun BQuiet(label: String, icon: String? = null, onClick: () -> Unit) =
    Pill(label, icon, filled = false, enabled = true, height = 36f, onClick = onClick)

/** A form's button: filled when [primary]; while [busy] it spins and takes no taps. */
@Composable
fun BButton(label: String, primary: Boolean = false, busy: Boolean = false, onClick: () -> Unit) =
    Pill(label, null, filled = primary, enabled = true, height = 36f, onClick = onClick, busy = busy)

/**
 * A button in a page's headline. [primary], [filled] and [emphasised] all draw it filled,
 * [danger] in the bad colour; [systemImage] is another name for [icon], [action] for [onClick].
 */
@Composable
fun PageButton(
    label: String,
    icon: String? = null,
    primary: Boolean = false,
    action: (() -> Unit)? = null,
    filled: Boolean = false,
    emphasised: Boolean = false,
    danger: Boolean = false,
    systemImage: String? = null,
    onClick: (() -> Unit)? = null,
) = Pill(
    label, icon ?: systemImage, filled = primary || filled || emphasised, enabled = true, height = 32f,
    onClick = onClick ?: action ?: {}, danger = danger,
)

/**
 * The everyday pill. [prominent] (also [primary], [on], [filled]) draws it filled; [enabled]
 * false or [blocked] dims it and stops taps; [sf] is another name for [icon],
 * [action] for [onClick].
 */
@Composable
fun PillButton(
    label: String,
    icon: String? = null,
    prominent: Boolean = false,
    enabled: Boolean = true,
    action: (() -> Unit)? = null,
    primary: Boolean = false,
    on: Boolean = false,
    filled: Boolean = false,
    blocked: Boolean = false,
    sf: String? = null,
    onClick: (() -> Unit)? = null,
) = Pill(
    label, icon ?: sf, filled = prominent || primary || on || filled,
    enabled = enabled && !blocked, height = 32f, onClick = onClick ?: action ?: {},
)

/** A small pill for a row of choices or a quick action; [selected] draws it filled. */
@Composable
fun MiniPill(label: String, icon: String? = null, selected: Boolean = false, onClick: () -> Unit) =
    Pill(label, icon, filled = selected, enabled = true, height = 26f, onClick = onClick)

/** A full-width action at the foot of a form. */
@Composable
fun WideAction(label: String, icon: String? = null, enabled: Boolean = true, run: () -> Unit) =
    Pill(label, icon, filled = true, enabled = enabled, height = 44f, onClick = run,
        modifier = Modifier.fillMaxWidth())

/** A status: a small dot in [color] before the [word]; [bold] sets the word semibold. */
@Composable
fun DotWord(word: String, color: Color = Look.ink3, bold: Boolean = false) {
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically) {
        // Only the dot takes color; the word is always drawn in ink2.
        Box(Modifier.size(sdp(7f)).background(color, CircleShape))
        T(word, Look.inter(12.5f, if (bold) W.Semibold else W.Medium), Look.ink2, maxLines = 1, softWrap = false)
    }
}

/** Shows [name] in a small tip while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HoverName(name: String, content: @Composable () -> Unit) {
    // The tip appears after the pointer rests 400 ms, drawn as paper-coloured text on ink with a
    // thin rule2 border.
    TooltipArea(
        tooltip = {
            Box(
                Modifier.background(Look.ink, RoundedCornerShape(6.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) { T(name, Look.inter(11.5f, W.Medium), Look.paper, maxLines = 1) }
        },
        delayMillis = 400,
    ) { content() }
}
